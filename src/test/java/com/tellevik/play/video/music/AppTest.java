/*
 * Base class for the app's Robolectric tests. Before each test it puts the app's static playback,
 * sorting and activity fields back to their starting values, because static fields outlive a
 * single test. The view helpers walk the view tree depth-first and treat the last window AppHost
 * returns as the topmost. Each tap or menu pick is followed by AppHost.idle, so the app has
 * responded before the next check. Other helpers read the queue, start the app on the sample
 * media, copy that media for tests that change files, and count media store rows.
 */
package com.tellevik.play.video.music;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Before;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Base of the app's tests: a fresh process's static state, the start as the README runs it, and
 * what a user does on the screens: tap a text, a row's "More", a tab or a toolbar item, type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public abstract class AppTest {

    /**
     * A relative path, so it is resolved against the directory the tests run from.
     */
    protected static final File MEDIA = new File("stubs/media");

    /** The sample songs' titles. */
    protected static final String[] SONGS = {"Low Tide", "Polar Night", "Mile Marker", "Side Street", "Morning Call"};

    @Before
    public void resetProcessState() {
        PlaybackQueue.songs.clear();
        PlaybackQueue.queueOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.playingSongId = -1;
        PlaybackQueue.queueListId = 0;
        PlaybackQueue.queueSongType = 0;
        PlaybackQueue.queuePathFolder = null;
        PlaybackQueue.shuffle = false;
        PlaybackQueue.repeatAll = false;
        PlaybackQueue.repeatOne = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        PlaybackQueue.isStopped = true;
        PlaybackQueue.restored = false;
        PlaybackQueue.useBuiltInEqualizer = false;
        Song.sortBy = 0;
        Song.sortOrder = 0;
        MediaQueries.artistAlbumIds.clear();
        MainActivity.messageHandler = null;
        MainActivity.isActivityAlive = false;
        PlaybackService.isRunning = false;
        PlaybackService.isPreparing = false;
        PlaybackService.isPlayerReady = false;
        PlaybackService.handler = null;
    }

    /** The first view under root, in view order, that match takes. */
    protected static View findView(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findView(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the view shows on screen: shown, with some part inside its window. */
    protected static boolean shown(View view) {
        // getGlobalVisibleRect returns false when the view is clipped entirely out of its window,
        // so views scrolled off screen do not count.
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    /** The first view under root that shows text on screen, or null. */
    protected static View find(View root, String text) {
        // contentEquals compares characters, so styled or spanned text still matches a plain
        // String.
        return findView(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && shown(view));
    }

    /** The view that shows text on screen, topmost window first. */
    protected static View find(Activity activity, String text) {
        List<View> windows = AppHost.windows(activity);
        // Searching from the end of the list makes a dialog's text win over the same text on the
        // screen beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = find(windows.get(i), text);
            if (view != null) {
                return view;
            }
        }
        // The failure message lists the texts that are visible, so a failing test shows what the
        // screen held.
        throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(activity));
    }

    /** Taps the view or its clickable parent (a dialog list's item through its list). */
    protected static void tap(View view) {
        // The climb stops at the first clickable view, or at the root when nothing above the
        // tapped view is clickable; performClick then acts on that view.
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                AppHost.idle(500);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle(500);
    }

    /** Taps the shown view with this text, topmost window first. */
    protected static void tap(Activity activity, String text) {
        tap(find(activity, text));
    }

    /** The list row that holds the view. */
    protected static View row(View view) {
        // Precondition: the view sits inside a RecyclerView. Without one, the climb reaches a
        // parent that is not a View and the cast fails.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps "More" on the list row that shows this text. */
    protected static void tapMore(Activity activity, String rowText) {
        View row = row(find(activity, rowText));
        // Rows use one of two ids for their More button; when neither exists, the inner tap fails
        // on null.
        View more = row.findViewById(R.id.more_action);
        tap(more != null ? more : row.findViewById(R.id.btn_more));
    }

    /** Taps the row's "More", then the menu's item. */
    protected static void menu(Activity activity, String rowText, int item) {
        tapMore(activity, rowText);
        click(item);
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view id of the last dialog. */
    protected static void click(int id) {
        // Throws if the latest dialog lacks the id, so the dialog must already be open.
        lastDialog().findViewById(id).performClick();
        AppHost.idle(100);
    }

    /** Types text into the topmost shown text field (an input dialog's) and taps OK. */
    protected static void enter(Activity activity, String text) {
        List<View> windows = AppHost.windows(activity);
        // Only the topmost window is searched, so the input field of the open dialog is found, not
        // a field underneath it.
        EditText field = (EditText) findView(windows.get(windows.size() - 1),
                view -> view instanceof EditText && shown(view));
        assertNotNull(field);
        field.setText(text);
        tap(activity, "OK");
    }

    /** Shows tab index of the home. */
    protected static void showTab(Activity activity, int index) {
        // The pager is looked up inside the content layout, so the tab index means the music
        // home's tabs.
        ViewPager pager = activity.findViewById(R.id.content_layout).findViewById(R.id.view_pager);
        // Passing false switches without the scroll animation, so the page is in place after the
        // idle.
        pager.setCurrentItem(index, false);
        AppHost.idle(500);
    }

    /** Picks an item of the music home's toolbar menu. */
    protected static void toolbarItem(FragmentActivity activity, int itemId) {
        // requireView throws when the fragment in the content layout has no view yet.
        Toolbar toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle(500);
    }

    /** The texts among these that the screen's content (not the player panel) shows, in order. */
    protected static List<String> shownOf(Activity activity, String... candidates) {
        List<String> found = new ArrayList<>();
        // A walk that matches no view visits them all.
        findView(activity.findViewById(R.id.content_layout), view -> {
            String text = view instanceof TextView && shown(view) ? ((TextView) view).getText().toString() : null;
            // A text that shows more than once is added each time, in view order.
            if (Arrays.asList(candidates).contains(text)) {
                found.add(text);
            }
            return false;
        });
        return found;
    }

    protected static String currentTitle() {
        // Precondition: a song is current; with currentIndex at -1 the get throws.
        return PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle();
    }

    protected static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaybackQueue.songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    /** Runs the app until title is the current song and plays. */
    protected static void awaitPlaying(String title) {
        // The 3000 passed to runUntil bounds the wait; the assertion fails with the title when the
        // song never plays in that time.
        assertTrue(title + " does not play", AppHost.runUntil(() -> PlaybackQueue.isPlaying
                && PlaybackQueue.currentIndex >= 0 && title.equals(currentTitle()), 3000));
    }

    protected static SharedPreferences prefs() {
        return IntentHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app on the music home (pref_playing_type 1) with the sample media. */
    protected static MainActivity startMusic() {
        // Written before the start so the activity reads the music home choice when it creates its
        // content.
        prefs().edit().putInt("pref_playing_type", 1).apply();
        return AppHost.start(MEDIA).get();
    }

    /** A copy of the sample media, which the menus change. */
    protected static File copyMedia(TemporaryFolder temp) throws IOException {
        File media = temp.newFolder("media");
        Path from = MEDIA.toPath();
        // Files.walk lists a directory before its contents, so each directory is created before
        // any file is copied into it.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = media.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to);
                }
            }
        }
        return media;
    }

    /** The store rows of the file. */
    protected static int count(Uri uri, File file) {
        // Matches rows whose DATA column equals the file's absolute path; the count is 0 when the
        // store has no row for it.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            return cursor.getCount();
        }
    }
}
