/*
 * Lists the albums from the media store. BaseListFragment drives showLoading, loadData and
 * onDataLoaded to fill the list, and the adapter shares the albums list instance with this
 * fragment. Tapping a row opens AlbumDetailFragment on the back stack. The row's "more" button
 * records selectedPosition and opens ChooseActionDialog, whose callbacks (shuffleAndPlay,
 * loadSongs, onChangeAlbumArt) then act on that album. Changing the art launches an image picker,
 * and onActivityResult saves the picked image, scaled, as that album's art.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.AlbumAdapter;
import com.tellevik.play.video.music.model.Album;
import com.tellevik.play.video.music.util.AlbumArtHelper;
import com.tellevik.play.video.music.util.BitmapDecoder;
import com.tellevik.play.video.music.util.FilePathUtils;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * selectedPosition is the row whose menu was opened last. shuffleAndPlay, loadSongs and
 * onActivityResult all index albums with it, so it must stay in range for the current list.
 */
public class AlbumListFragment extends BaseListFragment {

    private List<Album> albums;
    /**
     * Holds the result of loadData until onDataLoaded copies it into albums; it is the handoff
     * between the background load and the main thread.
     */
    private List<Album> loadedAlbums;
    private AlbumAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Set only in showAlbumMenu, before the dialog opens, so every dialog callback sees the row
     * whose menu was tapped.
     */
    private int selectedPosition;
    private View loadingView;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    @Override
    protected void initViews(View v) {
        // The adapter is given this same list instance, so albums added later by onDataLoaded reach
        // it without passing a new list.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, position -> openAlbum(position));
        adapter.setOnMoreClickListener(position ->
        {
            showAlbumMenu(position);
        });

        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyView = v.findViewById(R.id.text_no_item);
        loadingView = v.findViewById(R.id.loading_layout);
    }

    private void showAlbumMenu(int position)
    {
        selectedPosition = position;
        ChooseActionDialog dialog = ChooseActionDialog.newInstance(ChooseActionDialog.TYPE_ALBUM, this);
        dialog.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void shuffleAndPlay() {
        // Uses the id of the album whose menu was opened, not the album that was last opened for
        // detail.
        MediaQueries.shuffleAndPlay(getActivity(), songs, albums.get(selectedPosition).getId(), 5);
    }

    @Override
    protected void loadSongs() {
        songs.clear();
        // The selection is a plain where clause built from the numeric id; for example, id 42
        // gives "album_id = 42".
        String selection = "album_id = " + albums.get(selectedPosition).getId();
        songs.addAll(MediaQueries.querySongs(getActivity(), selection));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Off the main thread: onDataLoaded replaces the shown list with these on the main thread.
        loadedAlbums = MediaQueries.getAlbums(getContext());
    }

    @Override
    protected void onDataLoaded() {
        // The recycler stays GONE from showLoading when the list is empty, so only the empty text
        // shows. The empty text was already hidden by showLoading, so the non-empty branch does
        // not hide it again.
        loadingView.setVisibility(View.GONE);
        albums.clear();
        albums.addAll(loadedAlbums);
        if (albums.isEmpty()) {
            emptyView.setText(R.string.no_have_album);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openAlbum(int position) {
        Album album = albums.get(position);
        long albumId = album.getId();
        String albumName = album.getTitle();
        // Built in the same format setSongCount uses. For example, artist "Ana" with 12 songs
        // gives "Ana . 12 " followed by the num_of_songs text.
        String detail = album.getArtist() + " . " + album.getSongCount() +
                " " + getString(R.string.num_of_songs);

        AlbumDetailFragment fragment = AlbumDetailFragment.newInstance(albumId,
                albumName, detail, album.getArtist());
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_layout, fragment);
        ft.addToBackStack(null);
        ft.commit();
        
        // The interstitial is shown only when the current millisecond count is even, so it appears
        // on roughly half of the album opens.
        if (System.currentTimeMillis() % 2 == 0)
        {
            ((MainActivity)requireActivity()).showInterstitialAd();
        }
    }

    @Override
    public void onChangeAlbumArt() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code 258 is the one onActivityResult matches before handling the picked
        // image.
        startActivityForResult(intent, 258);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 258 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            String filePath = FilePathUtils.getPath(getContext(), imageUri);
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BitmapDecoder decoder = new BitmapDecoder(getContext());
            // The image is decoded scaled against the screen width in pixels, read from the
            // default display's metrics just above.
            Bitmap bitmap = decoder.decodeScaled(filePath, metrics.widthPixels);
            if (AlbumArtHelper.saveAlbumArt(getContext(), bitmap, albums.get(selectedPosition).getId())) {
                // After a successful save, only the changed row is redrawn. The main activity's
                // panel is reset and the playback notification refreshed so they can show the new
                // art.
                adapter.notifyItemChanged(selectedPosition);
                ((MainActivity) requireActivity()).resetPanelFragment();
                ((MainActivity)requireActivity()).getPlaybackService().refreshNotification();
            } else {
                ToastHelper.show(getContext(), getString(R.string.msg_change_album_art_fail), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onRename() {
        // not used for albums
    }

    @Override
    public void onDelete() {
        // not used for albums
    }
}
