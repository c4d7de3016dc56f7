/*
 * Shows the video home screen: three tabbed pages (all videos, folders, history), a toolbar with a
 * drawer button, search and a gift item, a banner ad, and a floating button that replays the last
 * watched video. The inner pager adapter builds the pages in the child fragment manager.
 * getPageFragment finds them again by their pager tag, so search, folder refresh and cross-page
 * reload reach them without stored references. Shared preferences hold the last video's path,
 * title, position and the play_last_video flag, which decide whether the button shows.
 * setupToolbar runs before setupViews so the menu items that onPageSelected toggles already exist
 * when page callbacks start.
 */
package com.tellevik.play.video.music.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.BannerAdLoader;
import com.bsoft.core.GiftDialog;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.exoplayer.VPlayerActivity;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;

/**
 * Each tab constant is also a pager position and a case in the adapter's switches, so they must
 * stay in step; TAB_COUNT is the number of pages the adapter reports.
 */
public class VideoHomeFragment extends Fragment {
    public static final int TAB_VIDEO = 0;
    public static final int TAB_FOLDER = 1;
    public static final int TAB_HISTORY = 2;
    public static final int TAB_COUNT = 3;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private FloatingActionButton playLastButton;
    /**
     * Stays null when the host activity is not a MainActivity; every use below checks for null
     * first.
     */
    private MainActivity mainActivity = null;
    /**
     * Assigned in onViewCreated; onResume, the play button click and updatePlayLastButton read it,
     * so none of them may run before the view exists.
     */
    private SharedPreferences preferences;
    private MenuItem giftMenuItem;

    public static VideoHomeFragment newInstance() {
        return new VideoHomeFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mainActivity != null) {
            // Unlocks the navigation drawer so the toolbar's navigation icon and swipes can open
            // it on this screen.
            mainActivity.lockDrawer(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Preferences are loaded before setupViews because the play-last click handler set up
        // there reads them.
        preferences = IntentHelper.getPreferences(requireContext());
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(@NonNull View view) {
        FrameLayout bannerView = view.findViewById(R.id.admob_banner);
        // Loads a banner ad into the frame, using the ad unit id from string resources.
        BannerAdLoader.with(requireContext(), bannerView).setAdUnitId(getString(R.string.banner_ad_id)).load();
        playLastButton = view.findViewById(R.id.btn_play_last_video);
        playLastButton.setOnClickListener(this::playLastVideo);

        VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // A limit of 2 with only three pages keeps every page alive whichever tab is showing, so
        // tag lookups can reach all of them once they are built.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swaps search and gift visibility first, then asks for the play-last button,
                // which updatePlayLastButton only shows when the preference flag is set.
                VideoHomeFragment.this.onPageSelected(position);
                updatePlayLastButton(true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void playLastVideo(View view) {
        // Nothing happens when no last video has been recorded.
        String lastVideoPath = preferences.getString("last_video_path", null);
        if (lastVideoPath != null) {
            // Stops any active queue playback before the video player opens.
            if (!PlaybackQueue.isStopped)
                PlaybackController.stop(getContext());
            Intent intent = new Intent(getActivity(), VPlayerActivity.class);
            intent.putExtra("video_name", preferences.getString("last_video_title", ""));
            intent.putExtra("video_path", lastVideoPath);
            // Passes the saved playback position so the player can resume; it falls back to 0 when
            // none is stored.
            intent.putExtra("last_video_time", preferences.getLong("last_video_time", 0L));
            requireActivity().startActivity(intent);
        }
    }

    /**
     * Has no effect while play_last_video is false, so the button keeps its current state;
     * otherwise it calls show or hide only when the visible state really changes.
     */
    public void updatePlayLastButton(boolean show) {
        if (preferences.getBoolean("play_last_video", false)) {
            if (show) {
                if (!playLastButton.isShown()) {
                    playLastButton.show();
                }
            } else {
                if (playLastButton.isShown()) {
                    playLastButton.hide();
                }
            }
        }
    }

    /**
     * Unlike updatePlayLastButton, this hides the button without checking the preference.
     */
    public void hidePlayLastButton() {
        if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (preferences.getBoolean("play_last_video", false)) {
            String lastVideoPath = preferences.getString("last_video_path", null);
            // The button appears only when the flag is set and the file still exists. A missing
            // file also clears the flag, so later updatePlayLastButton calls keep the button
            // hidden.
            if (lastVideoPath != null && new File(lastVideoPath).exists()) {
                playLastButton.show();
            } else {
                playLastButton.hide();
                preferences.edit().putBoolean("play_last_video", false).apply();
            }
        } else {
            playLastButton.hide();
        }
        // Drops search focus on return so the search field does not keep the keyboard up.
        searchView.clearFocus();
    }

    private void setupToolbar(@NonNull View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_video);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        // The menu item's action view must be an androidx SearchView for this cast to succeed.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and every keystroke both filter, so results follow the text as it is
                // typed.
                searchVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchVideos(newText);
                return true;
            }
        });
        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // Starts hidden because the first page is the video tab, where search is shown instead;
        // onPageSelected swaps the two.
        toolbar.getMenu().findItem(R.id.action_gift).setVisible(false);
    }

    private void onNavigationClick(View v) {
        searchView.clearFocus();
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_gift) {
            // Opens the gift dialog on the activity's fragment manager, then asks the host to show
            // an interstitial ad.
            GiftDialog.show(requireActivity().getSupportFragmentManager());
            if (mainActivity != null) {
                mainActivity.showInterstitialAd();
            }
        }
        return false;
    }

    private void searchVideos(String query) {
        // Only the video tab is filtered. If that page is not created yet or is not a
        // VideoListFragment, the query is dropped.
        Fragment firstPage = getPageFragment(TAB_VIDEO);
        if (firstPage instanceof VideoListFragment) {
            ((VideoListFragment) firstPage).filter(query);
        }
    }

    private void onPageSelected(int position) {
        // Search is offered only on the video tab; moving to any other tab first collapses an open
        // search, then shows the gift item.
        if (position == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            closeSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
    private Fragment getPageFragment(int pageIndex) {
        // For page 1 this looks up "android:switcher:" followed by the pager's resource id and
        // ":1"; it returns null before the adapter has created that page.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pageIndex);
    }

    public void refreshFolders() {
        Fragment secondPage = getPageFragment(TAB_FOLDER);
        if (secondPage instanceof FolderVideoFragment) {
            ((FolderVideoFragment) secondPage).loadFolders();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void clearSearchFocus() {
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    /**
     * Returns true only when an expanded search had to be collapsed, and false when it was already
     * iconified.
     */
    public boolean closeSearch() {
        if (searchView.isIconified()) {
            return false;
        } else {
            searchView.onActionViewCollapsed();
            return true;
        }
    }

    /**
     * Reloads the list page that is not the caller's: refreshOtherPage(0) reloads history, while
     * any other index, such as 2, reloads the video tab.
     */
    public void refreshOtherPage(int pageIndex) {
        Fragment mediaPage;
        if (pageIndex == TAB_VIDEO) {
            mediaPage = getPageFragment(TAB_HISTORY);
        } else {
            mediaPage = getPageFragment(TAB_VIDEO);
        }
        if (mediaPage instanceof VideoListFragment) {
            ((VideoListFragment) mediaPage).loadVideos();
        }
    }

    private class VideoPagerAdapter extends FragmentPagerAdapter {
        VideoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 2 both build a VideoListFragment, with different newInstance
            // arguments; position 1 builds the folder page, and any other position returns null.
            switch (position) {
                case VideoHomeFragment.TAB_VIDEO:
                    return VideoListFragment.newInstance(0);
                case VideoHomeFragment.TAB_FOLDER:
                    return new FolderVideoFragment();
                case VideoHomeFragment.TAB_HISTORY:
                    return VideoListFragment.newInstance(2);
            }
            return null;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case VideoHomeFragment.TAB_VIDEO:
                    return getString(R.string.nav_video);
                case VideoHomeFragment.TAB_FOLDER:
                    return getString(R.string.folders);
                case VideoHomeFragment.TAB_HISTORY:
                    return getString(R.string.history);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem and getPageTitle.
            return TAB_COUNT;
        }
    }
}
