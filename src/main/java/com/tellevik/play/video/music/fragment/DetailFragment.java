/*
 * Base screen with a toolbar, an info text, a shuffle button, a banner ad and a nested song list.
 * A subclass calls setupDetail with its inflated root, then showSongList to put a
 * MusicListFragment into the layout_list_song container. Each public method looks up the child
 * fragment in that container and forwards to it only when it is a MusicListFragment. Before
 * showSongList has run, or while another fragment is there, they do nothing. detailText is
 * assigned in setupDetail and reused by setSongCount, so setupDetail must run first.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bsoft.core.BannerAdLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.model.Song;

public class DetailFragment extends Fragment {

    protected TextView detailText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    /**
     * Connects toolbar back navigation, the search menu and the shuffle button to the private
     * handlers, fills the info text and starts the banner load; rootView must contain every id
     * looked up here.
     */
    protected void setupDetail(View rootView, String title, String textInfo) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::goBack);
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(this::handleMenuClick);

        detailText = rootView.findViewById(R.id.text_detail);
        detailText.setText(textInfo);

        rootView.findViewById(R.id.btn_shuffle).setOnClickListener(this::shuffleSongs);

        loadBannerAd(rootView);
    }

    private void goBack(View view) {
        // Pops the activity-level back stack, undoing the transaction that opened this screen when
        // that transaction was added to the back stack.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Only the search item is consumed (true); any other item returns false so the toolbar treats
     * it as unhandled.
     */
    private boolean handleMenuClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_search) {
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, SearchFragment.newInstance());
            // The back stack entry lets Back return from search to this screen.
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return false;
    }

    private void shuffleSongs(View view) {
        // The list lives in the child fragment manager because showSongList adds it there, not to
        // the activity.
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (contentFragment instanceof MusicListFragment) {
            ((MusicListFragment) contentFragment).playAllShuffled();
        }
    }

    private void loadBannerAd(View rootView) {
        FrameLayout bannerAdLayout = rootView.findViewById(R.id.admob_banner);
        BannerAdLoader.with(requireContext(), bannerAdLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }

    protected void showSongList(MusicListFragment musicListFragment) {
        // Not added to the back stack, so Back does not undo it; a second call swaps out the
        // previous list.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, musicListFragment);
        transaction.commit();
    }

    public void refreshSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment) fragment).scrollToPlayingSong();
        }
    }

    /**
     * A non-null obj is taken as the Song to remove; a null obj means only the playing highlight
     * has changed.
     */
    public void handleSongMessage(Message message) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof MusicListFragment) {
            if (message.obj != null) {
                ((MusicListFragment) fragment).removeSong((Song)message.obj);
            } else {
                ((MusicListFragment) fragment).highlightPlayingSong();
            }
        }
    }

    /**
     * needRemove picks removal over an in-place update of the same song in the list.
     */
    public void handleSongAction(Song song, boolean needRemove) {
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (contentFragment instanceof MusicListFragment) {
            if (needRemove) {
                ((MusicListFragment) contentFragment).removeSong(song);
            } else {
                ((MusicListFragment) contentFragment).updateSong(song);
            }
        }
    }

    public void reloadSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment) fragment).loadSongs();
        }
    }

    /**
     * Example: 12 gives "12 " followed by the num_of_songs string; detailText must already be set
     * by setupDetail.
     */
    @SuppressLint("SetTextI18n")
    public void setSongCount(int songCount) {
        detailText.setText(songCount + " " + getString(R.string.num_of_songs));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
