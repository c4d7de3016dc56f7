/*
 * Lists the device's artists in a RecyclerView and acts on one of them. BaseListFragment drives
 * loading: showLoading hides the list, loadData fetches artists off the main thread into
 * loadedArtists, and onDataLoaded copies them into the adapter's list. A row tap opens
 * ArtistDetailFragment. The more button records the row in selectedIndex and opens
 * ChooseActionDialog; its shuffle, play-next and queue choices come back through the base class,
 * which calls loadSongs and shuffleAndPlay with that index.
 */
package com.tellevik.play.video.music.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.ArtistAdapter;
import com.tellevik.play.video.music.model.Artist;
import com.tellevik.play.video.music.util.MediaQueries;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseListFragment {
    /**
     * artists is the list the adapter shows. loadedArtists holds the background result until
     * onDataLoaded copies it on the main thread.
     */
    private List<Artist> artists;
    private List<Artist> loadedArtists;
    private ArtistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View loadingView;
    /**
     * Index into artists of the row whose more button was tapped last; loadSongs and
     * shuffleAndPlay read it.
     */
    private int selectedIndex;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    /**
     * The list is also created here so the field is non-null before any view exists.
     */
    public ArtistListFragment() {
        artists = new ArrayList<>();
    }

    @Override
    protected void initViews(View root) {
        // A fresh list is made each time the view is built and is handed to the adapter, so
        // onDataLoaded fills the same instance the adapter shows.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, this::openArtist);
        adapter.setOnMoreClickListener(this::showActionDialog);

        recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        emptyView = root.findViewById(R.id.text_no_item);

        loadingView = root.findViewById(R.id.loading_layout);
    }

    /**
     * The position is stored before the dialog opens. shuffleAndPlay and loadSongs read it later
     * from the dialog callbacks.
     */
    private void showActionDialog(int position) {
        selectedIndex = position;
        ChooseActionDialog.newInstance(this).show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    protected void shuffleAndPlay() {
        // Passes the songs the base task loaded, together with the selected artist's id.
        MediaQueries.shuffleAndPlay(getActivity(), songs, artists.get(selectedIndex).getId(), 4);
    }

    @Override
    protected void loadSongs() {
        songs.clear();
        // Runs on the background thread of the base class's action task. It refills the shared
        // songs list with the tracks whose artist_id equals the selected artist's id.
        songs.addAll(MediaQueries.querySongs(getActivity(), "artist_id = " + artists.get(selectedIndex).getId()));
    }

    @Override
    protected void showLoading() {
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // This runs in LoadTask.doInBackground, off the main thread. The shown list is only
        // replaced later, in onDataLoaded on the main thread.
        loadedArtists = MediaQueries.getArtists(getContext());
    }

    @Override
    protected void onDataLoaded() {
        // When the result is empty, the RecyclerView stays hidden from showLoading and only the
        // empty text shows.
        loadingView.setVisibility(View.GONE);
        artists.clear();
        artists.addAll(loadedArtists);

        if (artists.isEmpty()) {
            emptyView.setText(R.string.no_have_artist);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void openArtist(int position) {
        Artist artist = artists.get(position);
        long artistId = artist.getId();
        String artistName = artist.getName();
        // For example, an artist with 12 songs gets "12 " followed by the num_of_songs string.
        String detail = artist.getSongCount() + " " + getString(R.string.num_of_songs);

        androidx.fragment.app.FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName, detail));
        // Adding the transaction to the back stack lets the back button return to this list.
        ft.addToBackStack(null);
        ft.commit();

        // Shows an interstitial on roughly half of the openings
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    /**
     * ChooseActionDialog is opened here with its default type, which hides the album-art, rename
     * and delete buttons, so these three callbacks have no button on this screen.
     */
    @Override
    public void onChangeAlbumArt() {

    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }
}
