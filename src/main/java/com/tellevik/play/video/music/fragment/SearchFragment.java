/*
 * Lets the user search the device's songs by title and act on one result. Once the view exists,
 * SongLoadTask loads the songs off the main thread into allSongs and filteredSongs. Each change to
 * the query text rebuilds filteredSongs from allSongs, and the adapter renders filteredSongs.
 * Tapping a row replaces the shared PlaybackQueue with that one song and closes the search. A
 * row's more button records selectedPosition and opens SongActionDialog, whose callbacks here read
 * the song at that index in filteredSongs.
 */
package com.tellevik.play.video.music.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.SongAdapter;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.util.ToastHelper;
import com.music.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements PlaylistChooserDialog.PlaylistSelectListener, SongActionDialog.SongActionListener {

    private SearchView searchView;
    private RecyclerView recyclerView;
    private View emptyView;
    private View loadingLayout;
    /**
     * Holds every song the load task returned and is not changed by filtering; each filter pass
     * copies from it.
     */
    private List<Song> allSongs;
    /**
     * The adapter was built on this exact list, so it is cleared and refilled in place rather than
     * replaced; a new list object would not be seen by the adapter.
     */
    private List<Song> filteredSongs;
    private SongAdapter adapter;

    // bien luu vi tri cua bai hat trong danh sach tat ca bai hat dang hien
    // dung cho cac hanh dong khi nguoi dung nhan option 1 bai hat (them vao hang doi, lam nhac chuong, ...)
    private int selectedPosition;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar(view);
        initViews(view);
        // Uses the shared thread pool executor instead of the default serial one, so this load
        // does not wait behind other AsyncTasks in the process.
        new SongLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    private void onBackClick(View v) {
        closeSearch();
    }

    private void initViews(View view) {
        searchView = view.findViewById(R.id.search);
        // Expands the search field at once so it is open for typing when the screen appears.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, so the results follow the text as it is typed.
                filterSongs(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled, so the SearchView does not carry out
                // its default submit action.
                return true;
            }
        });

        loadingLayout = view.findViewById(R.id.loading_layout);
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change takes focus off the search field.
                searchView.clearFocus();
            }
        });

        allSongs = new ArrayList<>();
        filteredSongs = new ArrayList<>();
        // Row taps and more-button taps pass a position into filteredSongs, the list the adapter
        // shows.
        adapter = new SongAdapter(getContext(), filteredSongs, this::playSong);
        adapter.setOnMoreClickListener(this::showSongOptions);
        recyclerView.setAdapter(adapter);
    }

    private void showSongOptions(int position) {
        // Kept for the SongActionDialog callbacks below, each of which reads filteredSongs at this
        // index.
        selectedPosition = position;

        // Passing this fragment as the listener routes the chosen action to one of the
        // SongActionListener methods in this class.
        SongActionDialog.newInstance(filteredSongs.get(position).getTitle(), false, true, this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    /**
     * Blank or whitespace-only text restores the full list. Anything else keeps titles containing
     * the text, ignoring case, so "LOVE" matches "Love Story". Either way the empty view shows
     * when no song is left.
     */
    private void filterSongs(String text) {
        filteredSongs.clear();
        // The trim only decides the blank case; the other branch matches the untrimmed text, so
        // the query "love " needs a space after "love" in the title.
        if (text.trim().equals("")) {
            filteredSongs.addAll(allSongs);
        } else {
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase().contains(text.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }

        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // A full refresh, because the list may have been rebuilt entirely.
        adapter.notifyDataSetChanged();
    }

    private void playSong(int position) {
        // An out-of-range position only shows a toast and leaves the queue untouched.
        if (position >= 0 && position < filteredSongs.size()) {
            // The whole shared queue is replaced by this single song at index 0, with list id -1
            // and the tapped song marked as playing, before the controller is asked to play.
            PlaybackQueue.isStopped = false;
            PlaybackQueue.songs.clear();
            PlaybackQueue.songs.add(filteredSongs.get(position));
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.queueSongType = 7;
            PlaybackQueue.queueListId = -1L;
            PlaybackQueue.playingSongId = filteredSongs.get(position).getId();

            adapter.notifyDataSetChanged();
            // After playback starts, the host is cast to MainActivity to expand its sliding panel,
            // so the host must be a MainActivity or the cast throws; the search then closes.
            PlaybackController.play(getActivity());

            ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            closeSearch();
        } else {
            ToastHelper.show(getContext(), getString(R.string.cannot_play_song), Toast.LENGTH_SHORT);
        }
    }

    private void closeSearch() {
        // Collapses the field, then pops the back stack; popBackStack is asynchronous, so the
        // fragment leaves on the fragment manager's next pass.
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onRename() {
        // nothing to do
    }

    @Override
    public void onDelete() {
        // nothing to do
    }

    @Override
    public void onPlayNext() {
        // Moves the selected song to right after the current one. The playing song itself is
        // refused with a toast.
        Song song = filteredSongs.get(selectedPosition);

        if (song.getId() == PlaybackQueue.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        // Any copy already in the queue is passed to removeSong; when it sat before the current
        // song, currentIndex first drops by one to stay on the same song, e.g. currentIndex 2 with
        // a copy at index 0 becomes 1.
        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
            if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                if (i < PlaybackQueue.currentIndex) {
                    PlaybackQueue.currentIndex -= 1;
                }
                PlaybackQueue.removeSong(i);
            }
        }

        // Every queueOrder entry above currentIndex moves up by one so it still names the same
        // song after the insert, e.g. with currentIndex 1 an entry of 3 becomes 4 while an entry
        // of 1 stays.
        PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, song);
        for (int i = 0; i < PlaybackQueue.queueOrder.size(); i++) {
            int position = PlaybackQueue.queueOrder.get(i);
            if (position > PlaybackQueue.currentIndex) {
                PlaybackQueue.queueOrder.set(i, position + 1);
            }
        }
        // The new slot, currentIndex + 1, is placed at the front of queueOrder.
        PlaybackQueue.queueOrder.add(0, PlaybackQueue.currentIndex + 1);
        ((MainActivity) requireActivity()).resetPanelFragment();

        ToastHelper.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToQueue() {
        // Appends the selected song to the end of the queue, unless it is the playing song or a
        // queue entry has the same id; each refusal shows its own toast.
        Song song = filteredSongs.get(selectedPosition);

        if (song.getId() == PlaybackQueue.playingSongId) {
            ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }

        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
            if (PlaybackQueue.songs.get(i).getId() == song.getId()) {
                ToastHelper.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }

        PlaybackQueue.songs.add(song);
        // queueOrder receives the new last index, so if the queue held three songs before the add,
        // it records 3.
        PlaybackQueue.queueOrder.add(PlaybackQueue.songs.size() - 1);
        ((MainActivity) requireActivity()).resetPanelFragment();

        ToastHelper.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    @Override
    public void onAddToPlaylist() {
        // The chooser reports back through onAddToExisting or onCreateAndAdd below, carrying this
        // song's id.
        PlaylistChooserDialog.newInstance(filteredSongs.get(selectedPosition).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23, writing system settings such as the ringtone needs write-settings access
        // granted by the user. Without it, a dialog offers the settings screen and nothing is set
        // now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
                builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
        }

        IntentHelper.setAsRingtone(requireContext(), filteredSongs.get(selectedPosition));
    }

    private void openWriteSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + requireActivity().getPackageName()));
        // Request code 33 is matched in onActivityResult, which tries the ringtone again after the
        // user returns.
        startActivityForResult(intent, 33);
    }

    @Override
    public void onSend() {
        IntentHelper.shareFile(getActivity(), filteredSongs.get(selectedPosition).getPath());
    }

    @Override
    public void onCut() {
        // Playback is stopped before opening the editor unless PlaybackQueue.isStopped is set.
        if (!PlaybackQueue.isStopped) {
            PlaybackController.stop(getActivity());
        }

        // The editor gets the song's path under "file_name", with "was_get_content_intent" set to
        // false.
        Song song = filteredSongs.get(selectedPosition);
        String filename = song.getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", filename);

            this.startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onDetails() {
        final Song song = filteredSongs.get(selectedPosition);
        // The title goes in the dialog title, and artist, album and path are shown as one
        // formatted message.
        DialogHelper.showMessageDialog(getActivity(), song.getTitle(), String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(), song.getAlbum(), song.getPath()), null);
    }

    @Override
    public void onAddToExisting(long playlistId, String name, long songId) {
        // Overwriting an existing playlist asks first; savePlaylist runs only when the user
        // confirms.
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite), () -> savePlaylist(playlistId, name, songId));
    }

    /**
     * Clears the chosen playlist by id, then adds the song through MediaQueries using the playlist
     * name.
     */
    private void savePlaylist(long playlistId, String name, long songId) {
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
    }

    @Override
    public void onCreateAndAdd(String name, long songId) {
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs after the write-settings screen returns. The ringtone is set only if access is now
        // granted and selectedPosition passes the bounds check; a denial shows a toast.
        if (requestCode == 33 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                if (selectedPosition >= 0 && selectedPosition < allSongs.size()) {
                    IntentHelper.setAsRingtone(requireContext(), filteredSongs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shown before the load starts; only the loading layout stays visible.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Hides loading. A null or empty result shows the empty view and leaves both lists as they
     * were; otherwise both lists are refilled from the result and the list is shown.
     */
    private void showResults(List<Song> songs) {
        loadingLayout.setVisibility(View.GONE);
        if (songs != null && !songs.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);

            allSongs.clear();
            allSongs.addAll(songs);

            filteredSongs.clear();
            filteredSongs.addAll(songs);

            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the fragment only through a weak reference, so a pending load does not keep a closed
     * fragment alive. Each step reads the reference again and does nothing once it has been
     * cleared.
     */
    private static class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> fragmentRef;

        SongLoadTask(SearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Runs on a pool thread; the returned list reaches onPostExecute on the main
                // thread.
                return MediaQueries.querySongs(fragment.getContext(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showResults(songs);
            }
        }
    }

}
