/*
 * Lists the device playlists through the BaseListFragment hooks. loadData only stores the query
 * result in loadedPlaylists, and onDataLoaded copies it into the list the adapter shows, switching
 * from the loading view to the list or to the empty message. Tapping a row opens
 * PlaylistDetailFragment on the back stack. The more button records selectedIndex and opens
 * ChooseActionDialog, whose rename and delete change the stored playlist first and update the
 * local list only when rows were affected, so no reload is needed.
 */
package com.tellevik.play.video.music.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.PlaylistAdapter;
import com.tellevik.play.video.music.model.Playlist;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device playlists. The menu actions, loadSongs and shuffleAndPlay all act on the
 * playlist at selectedIndex.
 */
public class PlaylistFragment extends BaseListFragment {

    private RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;
    private List<Playlist> playlists;
    private List<Playlist> loadedPlaylists;
    private View loadingLayout;
    private TextView emptyText;
    /**
     * Set by showPlaylistMenu before the action dialog opens; it starts at 0.
     */
    private int selectedIndex;

    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    @Override
    protected void initViews(View v) {
        // The adapter holds this same list, which onDataLoaded and deletePlaylist refill or shrink
        // in place. It must not be replaced with a new list object.
        playlists = new ArrayList<>();
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists,
                PlaylistAdapter.TYPE_PLAYLIST, this::openPlaylist);
        playlistAdapter.setOnMoreClickListener(this::showPlaylistMenu);
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(playlistAdapter);
        emptyText = v.findViewById(R.id.text_no_item);
        loadingLayout = v.findViewById(R.id.loading_layout);
    }

    private void showPlaylistMenu(int position) {
        selectedIndex = position;
        ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_PLAYLIST, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void shuffleAndPlay() {
        // Uses the base class's songs list and the id of the selected playlist.
        MediaQueries.shuffleAndPlay(getActivity(), songs,
                playlists.get(selectedIndex).getId(), 3);
    }

    @Override
    protected void loadSongs() {
        // The songs list is cleared and refilled in place with the selected playlist's songs, so
        // the same list object is kept.
        songs.clear();
        songs.addAll(MediaQueries.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        // Hides both the empty text and the list until onDataLoaded decides which of them to show.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Off the main thread: onDataLoaded refills the shown list with these on the main thread.
        loadedPlaylists = MediaQueries.getPlaylists(getContext());
    }

    @Override
    protected void onDataLoaded() {
        loadingLayout.setVisibility(View.GONE);
        playlists.clear();
        playlists.addAll(loadedPlaylists);
        // When nothing is loaded, the recycler view stays hidden as showLoading left it, and only
        // the empty message is shown.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    private void openPlaylist(int position) {
        Playlist playlist = playlists.get(position);
        long id = playlist.getId();
        String name = playlist.getName();
        // Example: a playlist of 12 songs gets the subtitle "12 " followed by the localized
        // num_of_songs text.
        String subtitle = playlist.getSongCount() + " " + getString(R.string.num_of_songs);
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // The detail screen replaces this fragment in content_layout, and adding it to the back
        // stack lets Back return to the list.
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(id, name, subtitle));
        transaction.addToBackStack(null);
        transaction.commit();
        // Show an interstitial ad on roughly half of the openings
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    public void onChangeAlbumArt() {
    }

    @Override
    public void onRename() {
        // The input starts with the playlist's current name, and the msg_song_title_empty text is
        // passed to the helper for an empty entry.
        DialogHelper.showInputDialog(getContext(), getString(R.string.rename),
                playlists.get(selectedIndex).getName(),
                getString(R.string.msg_song_title_empty),
                this::renamePlaylist);
    }

    private void renamePlaylist(String name) {
        int updatedRows = MediaQueries.renamePlaylist(getContext(),
                playlists.get(selectedIndex).getId(), name);
        // updatedRows counts the rows changed. The local name is only updated when at least one row
        // changed, so the list matches the store without reloading.
        if (updatedRows > 0) {
            playlists.get(selectedIndex).setName(name);
            playlistAdapter.notifyDataSetChanged();
            ToastHelper.show(getContext(),
                    getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(getContext(),
                    getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist), this::deletePlaylist);
    }

    private void deletePlaylist() {
        // The local list entry is removed only when the store reports at least one deleted row, so
        // the list matches the store without a reload.
        int deletedRows = MediaQueries.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId());
        if (deletedRows > 0) {
            playlists.remove(selectedIndex);
            playlistAdapter.notifyDataSetChanged();
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_playlist_success),
                    Toast.LENGTH_SHORT);
            // Removing the last playlist switches the screen to the same empty message that
            // onDataLoaded shows.
            if (playlists.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyText.setText(R.string.no_have_playlist);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            ToastHelper.show(getActivity(), getString(R.string.msg_delete_playlist_failed),
                    Toast.LENGTH_SHORT);
        }
    }
}
