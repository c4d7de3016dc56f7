/*
 * Home music screen with a drawer toolbar, a six-tab pager of songs, albums, artists, playlists,
 * favorites and history, and a banner ad. When the host is a MainActivity, it is cached at attach
 * time and used to open the drawer. The drawer is unlocked while this screen is started and locked
 * closed on stop. Outside callers reach pages through getPageFragment, which finds a page the
 * pager already created by its tag. Each forwarding method does nothing if that page does not
 * exist yet or has another type.
 */
package com.tellevik.play.video.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.BannerAdLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.model.Song;
import com.google.android.material.tabs.TabLayout;

public class MainFragment extends Fragment {

    /**
     * Stays null when the host is another activity, which turns every drawer call here into a
     * no-op.
     */
    private MainActivity mainActivity = null;
    private ViewPager viewPager;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupTabs(view);
        loadBannerAd(view);
    }

    private void loadBannerAd(View view) {
        FrameLayout bannerAdLayout = view.findViewById(R.id.fl_banner_ad);
        BannerAdLoader.with(requireContext(), bannerAdLayout)
                .setAdUnitId(getString(R.string.banner_ad_id))
                .load();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_music);
        toolbar.setNavigationIcon(R.drawable.ic_nav);

        toolbar.setNavigationOnClickListener(this::openDrawer);

        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this::handleMenuClick);
    }

    private void openDrawer(View view) {
        if (mainActivity != null) {
            mainActivity.openDrawer();
        }
    }

    /**
     * Search is handled here; any other item goes to the visible page and counts as handled only
     * if that page implements the toolbar listener and returns true. Example: on tab 3 a
     * non-search item reaches the playlist page only if it implements that listener.
     */
    private boolean handleMenuClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_search) {
            showFragment(SearchFragment.newInstance());
            return true;
        }
        Fragment page = getPageFragment(viewPager.getCurrentItem());
        return page instanceof Toolbar.OnMenuItemClickListener
                && ((Toolbar.OnMenuItemClickListener) page).onMenuItemClick(menuItem);
    }

    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void setupTabs(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.view_pager);
        // Pages are owned by the child fragment manager, which is also where getPageFragment
        // searches for their tags.
        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The drawer is swipeable only while this screen is started; onStop locks it closed again,
        // so screens that replace this one via showFragment stop it and leave the drawer locked.
        if (mainActivity != null) {
            mainActivity.lockDrawer(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onStop() {
        if (mainActivity != null) {
            mainActivity.lockDrawer(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the page on screen is told; other pages are not reached by this call.
     */
    public void removeSong(Song song) {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment)fragment).removeSong(song);
        }
    }

    public void highlightPlayingSong() {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment)fragment).highlightPlayingSong();
        }
    }

    public void refreshCurrentSongs() {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment)fragment).scrollToPlayingSong();
        }
    }

    /**
     * needRemove picks removal over an in-place update of the song on the visible page.
     */
    public void updateSong(Song song, boolean needRemove) {
        Fragment fragment = getPageFragment(viewPager.getCurrentItem());
        if (fragment instanceof MusicListFragment) {
		    if (needRemove) {
                ((MusicListFragment)fragment).removeSong(song);
            } else {
			    ((MusicListFragment)fragment).updateSong(song);
            }
        }
    }

    public void refreshFavorites() {
        // Uses a fixed position instead of the current tab, so favorites reload even while another
        // tab is visible, provided the pager has created that page.
        Fragment fragment = getPageFragment(MainPagerAdapter.PAGE_FAVORITES);
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment)fragment).loadSongs();
        }
    }

    public void refreshPlaylists() {
        Fragment fragment = getPageFragment(MainPagerAdapter.PAGE_PLAYLISTS);
        if (fragment instanceof PlaylistFragment) {
            ((PlaylistFragment)fragment).reloadData();
        }
    }

    public void refreshHistory() {
        Fragment fragment = getPageFragment(MainPagerAdapter.PAGE_HISTORY);
        if (fragment instanceof MusicListFragment) {
            ((MusicListFragment)fragment).loadSongs();
        }
    }

    // pages are tagged by the pager adapter as "android:switcher:<pager id>:<position>"
    private Fragment getPageFragment(int position) {
        // Returns null for a page never instantiated; for example, with only tab 0 visited, the
        // pager has created pages 0 and 1, so looking up history (5) gives null.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    /**
     * The page constants double as tab positions; PAGE_COUNT must equal the number of cases
     * handled in getItem and getPageTitle.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        static final int PAGE_ALL_SONGS = 0;
        static final int PAGE_ALBUMS = 1;
        static final int PAGE_ARTISTS = 2;
        static final int PAGE_PLAYLISTS = 3;
        static final int PAGE_FAVORITES = 4;
        static final int PAGE_HISTORY = 5;
        static final int PAGE_COUNT = 6;

        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public @NonNull
        Fragment getItem(int position) {
            switch (position) {
                case PAGE_ALL_SONGS:
                    // Three pages are MusicListFragment instances differing only in the int, title
                    // and long passed here, which is why the forwarding methods test for that type
                    // rather than for a position.
                    return MusicListFragment.newInstance(7, getString(R.string.title_all_musics), -1L);
                case PAGE_ALBUMS:
					return AlbumListFragment.newInstance();
                case PAGE_ARTISTS:
					return ArtistListFragment.newInstance();
                case PAGE_PLAYLISTS:
                    return PlaylistFragment.newInstance();
                case PAGE_FAVORITES:
                    return MusicListFragment.newInstance(1, getString(R.string.title_all_favorites), -3L);
                case PAGE_HISTORY:
                    return MusicListFragment.newInstance(2, getString(R.string.title_all_history), -2L);
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_ALL_SONGS:
                    return getString(R.string.title_all_musics);
                case PAGE_ALBUMS:
                    return getString(R.string.albums);
                case PAGE_ARTISTS:
                    return getString(R.string.artists);
                case PAGE_PLAYLISTS:
                    return getString(R.string.playlists);
                case PAGE_FAVORITES:
                    return getString(R.string.title_all_favorites);
                case PAGE_HISTORY:
                    return getString(R.string.history);
            }
            return null;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
