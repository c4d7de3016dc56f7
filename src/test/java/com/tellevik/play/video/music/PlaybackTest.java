package com.tellevik.play.video.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.fragment.PlaySongFragment;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The music player's jobs (9-17), through the screens as a user reaches them.
 */
public class PlaybackTest extends AppTest {

    /** The first shown view under root whose text is text. */
    static View findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()
                && root.getGlobalVisibleRect(new Rect())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (a song, album or artist) under root that shows title. */
    static View row(View root, String title) {
        View view = findText(root, title);
        assertNotNull(title + " not shown", view);
        while (view.getId() != R.id.item_song && view.getId() != R.id.item_album && view.getId() != R.id.item_artist) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void tapRow(View root, String title) {
        row(root, title).performClick();
        AppHost.idle(100);
    }

    /** Taps the shown view whose text is text, or the tab that holds it. */
    static void tap(MainActivity main, String text) {
        View view = findText(main.getWindow().getDecorView(), text);
        assertNotNull(text + " not shown", view);
        (view.getParent() instanceof TabLayout.TabView ? (View) view.getParent() : view).performClick();
        drawFrames(main);
    }

    /** Opens the row's menu and taps one of its items. */
    static void rowMenu(MainActivity main, String title, int item) {
        row(main.getWindow().getDecorView(), title).findViewById(R.id.btn_more).performClick();
        AppHost.idle(200);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        AppHost.idle(500);
    }

    static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        for (Song song : PlaybackQueue.songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    static PlaySongFragment panel(MainActivity main) {
        return (PlaySongFragment) main.getSupportFragmentManager().findFragmentById(R.id.dragView);
    }

    static <T extends View> T panelView(MainActivity main, int id) {
        return panel(main).requireView().findViewById(id);
    }

    static void click(MainActivity main, int id) {
        panelView(main, id).performClick();
        AppHost.idle(100);
    }

    static String currentTitle() {
        return PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle();
    }

    /** Runs the app until title is the current song and plays. */
    static void awaitPlaying(String title) {
        assertTrue(title + " does not play", AppHost.runUntil(() -> PlaybackQueue.isPlaying
                && PlaybackQueue.currentIndex >= 0 && title.equals(currentTitle()), 3000));
    }

    /**
     * Lets the screen draw its frames for half a second, as a phone's display does; the sliding
     * panel moves on drawing.
     */
    static void drawFrames(MainActivity main) {
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            decor.draw(canvas);
            AppHost.idle(16);
        }
    }

    static String text(MainActivity main, int id) {
        return ((TextView) panelView(main, id)).getText().toString();
    }

    @Test
    public void tapRowPlaysAndPlayerControlsIt() {
        MainActivity main = startMusic();
        tapRow(main.getWindow().getDecorView(), "Mile Marker");
        awaitPlaying("Mile Marker");
        PlaybackService service = AppHost.service(PlaybackService.class);
        assertEquals("Mile Marker", text(main, R.id.playback_song_title));
        assertEquals("Kestrel", text(main, R.id.playback_song_artist));
        assertEquals("Mile Marker", text(main, R.id.song_title));
        assertEquals("00:01", text(main, R.id.text_duration));

        click(main, R.id.btn_play_pause_playback);
        assertFalse(PlaybackQueue.isPlaying);
        int position = service.getCurrentPosition();
        AppHost.idle(500);
        assertEquals(position, service.getCurrentPosition());

        // The user drags the full player's bar to the middle: 50% of 1.5 s.
        SeekBar bar = panelView(main, R.id.seek_bar_duration);
        panel(main).onStartTrackingTouch(bar);
        bar.setProgress(50);
        panel(main).onStopTrackingTouch(bar);
        AppHost.idle(100);
        assertEquals(750, service.getCurrentPosition());

        click(main, R.id.btn_play_pause);
        assertTrue(PlaybackQueue.isPlaying);
        assertTrue(((ProgressBar) panelView(main, R.id.song_progress_normal)).getProgress() >= 50);
        click(main, R.id.btn_next_song_playback);
        awaitPlaying("Morning Call");
        assertEquals("Morning Call", text(main, R.id.playback_song_title));
        click(main, R.id.btn_pre_song);
        awaitPlaying("Mile Marker");

        SlidingUpPanelLayout slidingPanel = main.findViewById(R.id.sliding_layout);
        click(main, R.id.ll_playback_control);
        drawFrames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, slidingPanel.getPanelState());
        click(main, R.id.btn_back);
        drawFrames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, slidingPanel.getPanelState());
    }

    @Test
    public void shuffleAndRepeatButtonsSteerThePlayer() {
        MainActivity main = startMusic();
        tapRow(main.getWindow().getDecorView(), "Low Tide");
        awaitPlaying("Low Tide");
        click(main, R.id.btn_shuffle);
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        assertEquals(4, PlaybackQueue.queueOrder.size());
        String shuffledNext = PlaybackQueue.songs.get(PlaybackQueue.queueOrder.get(0)).getTitle();
        click(main, R.id.btn_next_song);
        awaitPlaying(shuffledNext);

        click(main, R.id.btn_repeat);
        assertTrue(PlaybackQueue.repeatAll && !PlaybackQueue.repeatOne);
        click(main, R.id.btn_repeat);
        assertTrue(PlaybackQueue.repeatAll && PlaybackQueue.repeatOne);
        assertTrue(prefs().getBoolean("pref_repeat_one", false));
        // Repeat one: the song plays again when it ends.
        AppHost.idle(3000);
        awaitPlaying(shuffledNext);
        click(main, R.id.btn_repeat);
        assertFalse(PlaybackQueue.repeatAll || PlaybackQueue.repeatOne);
        assertFalse(prefs().getBoolean("pref_repeat_all", true));
    }

    @Test
    public void detailShuffleAllAndListMenusFillTheQueue() {
        MainActivity main = startMusic();
        tap(main, "Artists");
        tapRow(main.getWindow().getDecorView(), "Aurora Lane");
        tap(main, "Shuffle all");
        assertTrue(AppHost.runUntil(() -> PlaybackQueue.isPlaying, 3000));
        assertTrue(PlaybackQueue.shuffle);
        assertEquals(2, PlaybackQueue.songs.size());
        assertTrue(queueTitles().containsAll(Arrays.asList("Low Tide", "Polar Night")));
        drawFrames(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED,
                ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState());
        main.onBackPressed();
        drawFrames(main);
        main.onBackPressed();
        AppHost.idle(500);

        String current = currentTitle();
        rowMenu(main, "Kestrel", R.id.btn_play_next);
        assertEquals("The song will play next", ShadowToast.getTextOfLatestToast());
        assertEquals(current, currentTitle());
        assertEquals(4, PlaybackQueue.songs.size());
        // Both of the artist's songs come next, before the rest of the shuffled order.
        assertEquals(Arrays.asList(PlaybackQueue.currentIndex + 1, PlaybackQueue.currentIndex + 2),
                PlaybackQueue.queueOrder.subList(0, 2));

        tap(main, "Albums");
        rowMenu(main, "Harbor Songs", R.id.btn_add_to_queue);
        assertEquals("The songs are already in the queue", ShadowToast.getTextOfLatestToast());

        tap(main, "Artists");
        rowMenu(main, "Kestrel", R.id.btn_shuffle);
        assertTrue(AppHost.runUntil(() -> PlaybackQueue.isPlaying && PlaybackQueue.songs.size() == 2
                && "Kestrel".equals(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getArtist()), 3000));
    }
}
