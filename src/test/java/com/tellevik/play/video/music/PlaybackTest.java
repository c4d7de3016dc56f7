/*
 * Robolectric tests that drive the music player through its real views, then check the result in
 * PlaybackQueue's static fields, in the PlaybackService that AppHost returns, in shared
 * preferences and in the shadows of the notification, widget, dialog and package managers. The
 * static helpers at the top all start from panel, the PlaySongFragment in the sliding layout, so
 * they work only once that fragment is attached and its view exists. Most tests tap a song and
 * wait for it to play before touching the player, because its controls act on the current song.
 * After most clicks the test idles briefly, so that posted work and service updates run before the
 * next assertion.
 */
package com.tellevik.play.video.music;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.activity.SplashActivity;
import com.tellevik.play.video.music.fragment.PlaySongFragment;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.receiver.MusicWidgetProvider;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.visualizer.VisualizerManager;
import com.tellevik.play.video.music.visualizer.VisualizerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.reflect.Field;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The music player's playback screens and controls, as a user reaches them.
 */
public class PlaybackTest extends AppTest {

    /**
     * The cast throws ClassCastException if another fragment type sits in R.id.dragView; if the
     * container is empty, null comes back and the callers fail with NullPointerException.
     */
    static PlaySongFragment panel(MainActivity main) {
        return (PlaySongFragment) main.getSupportFragmentManager().findFragmentById(R.id.dragView);
    }

    /** One of the full player's pages (visualizer, song, queue). */
    static View pageView(MainActivity main, int page) {
        // The tag is the ViewPager adapter's "android:switcher:<pager id>:<position>" form, looked
        // up in the panel's child manager; a page that was never created gives null, and a page
        // with no view makes requireView throw.
        return panel(main).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).requireView();
    }

    /**
     * The search covers only the panel fragment's view, so an id that also appears elsewhere in
     * the activity still finds the player's copy; the generic return is an unchecked cast at the
     * caller.
     */
    static <T extends View> T panelView(MainActivity main, int id) {
        return panel(main).requireView().findViewById(id);
    }

    /**
     * The 100 ms idle lets handlers posted by the click, including service callbacks, run before
     * the caller asserts.
     */
    static void click(MainActivity main, int id) {
        panelView(main, id).performClick();
        AppHost.idle(100);
    }

    /** Whether the open list marks the song's row as the one playing. */
    static boolean marked(MainActivity main, String title) {
        // Anything other than VISIBLE, including INVISIBLE, counts as not marked.
        return row(find(main, title)).findViewById(R.id.ic_selected).getVisibility() == View.VISIBLE;
    }

    /** Runs the app until the sliding player is in state. */
    static void awaitPanel(MainActivity main, SlidingUpPanelLayout.PanelState state) {
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // runUntil returns false if the state isn't reached within 2000 ms of app time, which
        // fails the test instead of hanging.
        assertTrue(AppHost.runUntil(() -> panel.getPanelState() == state, 2000));
    }

    static String text(MainActivity main, int id) {
        return ((TextView) panelView(main, id)).getText().toString();
    }

    @Test
    public void tapRowPlaysAndPlayerControlsIt() {
        MainActivity main = startMusic();
        tap(main, "Mile Marker");
        awaitPlaying("Mile Marker");
        // The service is fetched only after playback has started, when it is sure to be running.
        PlaybackService service = AppHost.service(PlaybackService.class);
        assertTrue(marked(main, "Mile Marker"));
        assertFalse(marked(main, "Low Tide"));
        assertEquals("Mile Marker", text(main, R.id.playback_song_title));
        assertEquals("Kestrel", text(main, R.id.playback_song_artist));
        assertEquals("Mile Marker", text(main, R.id.song_title));
        // A 1.5 s sample shows as "00:01": in this mm:ss text the half second is dropped.
        assertEquals("00:01", text(main, R.id.text_duration));

        click(main, R.id.btn_play_pause_playback);
        assertFalse(PlaybackQueue.isPlaying);
        // The position is sampled while paused, and after 500 ms it must not have moved.
        int position = service.getCurrentPosition();
        AppHost.idle(500);
        assertEquals(position, service.getCurrentPosition());

        // The user drags the full player's bar to the middle: 50% of 1.5 s.
        SeekBar bar = panelView(main, R.id.seek_bar_duration);
        // No touch events are sent: the listener's start and stop callbacks bracket setProgress
        // the way a drag would, and the seek happens on stop.
        panel(main).onStartTrackingTouch(bar);
        bar.setProgress(50);
        panel(main).onStopTrackingTouch(bar);
        AppHost.idle(100);
        // Progress is a percentage of the duration: 50 × 1500 ms / 100 = 750 ms.
        assertEquals(750, service.getCurrentPosition());

        // This second play/pause button resumes the song from the sought position.
        click(main, R.id.btn_play_pause);
        assertTrue(PlaybackQueue.isPlaying);
        // At least 50 shows that playback resumed from the middle, not from the start.
        assertTrue(((ProgressBar) panelView(main, R.id.song_progress_normal)).getProgress() >= 50);
        click(main, R.id.btn_next_song_playback);
        awaitPlaying("Morning Call");
        assertEquals("Morning Call", text(main, R.id.playback_song_title));
        // Previous from Morning Call goes back to Mile Marker, so next and previous walk the same
        // list order.
        click(main, R.id.btn_pre_song);
        awaitPlaying("Mile Marker");

        // The control bar expands the panel; btn_back collapses it again.
        click(main, R.id.ll_playback_control);
        awaitPanel(main, SlidingUpPanelLayout.PanelState.EXPANDED);
        click(main, R.id.btn_back);
        awaitPanel(main, SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    @Test
    public void shuffleAndRepeatButtonsSteerThePlayer() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        // Shuffle is saved to pref_shuffle and fills queueOrder, a list of indexes into songs
        // giving the order of the songs still to play.
        click(main, R.id.btn_shuffle);
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        // Four entries: tapping a row queues five songs, and the playing one is left out of the
        // order.
        assertEquals(4, PlaybackQueue.queueOrder.size());
        String shuffledNext = PlaybackQueue.songs.get(PlaybackQueue.queueOrder.get(0)).getTitle();
        // With shuffle on, next plays songs[queueOrder[0]], not the next row of the list.
        click(main, R.id.btn_next_song);
        awaitPlaying(shuffledNext);

        // Each repeat click moves one step through off → all → one (both flags true) → off.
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
        // The default true means that a missing key would fail too; the preference has to be
        // written as false.
        assertFalse(prefs().getBoolean("pref_repeat_all", true));
    }

    @Test
    public void detailShuffleAllAndListMenusFillTheQueue() {
        MainActivity main = startMusic();
        tap(main, "Artists");
        tap(main, "Aurora Lane");
        tap(main, "Shuffle all");
        // The wait is for any playback rather than a title, because shuffle picks which song comes
        // first.
        assertTrue(AppHost.runUntil(() -> !PlaybackQueue.isStopped, 3000));
        assertTrue(PlaybackQueue.shuffle);
        // The queue is only the artist's two songs, so nothing else from the library remains in
        // it.
        assertEquals(2, PlaybackQueue.songs.size());
        assertTrue(queueTitles().containsAll(Arrays.asList("Low Tide", "Polar Night")));
        awaitPanel(main, SlidingUpPanelLayout.PanelState.EXPANDED);
        // Back first collapses the expanded player rather than leaving the screen.
        main.onBackPressed();
        awaitPanel(main, SlidingUpPanelLayout.PanelState.COLLAPSED);
        main.onBackPressed();
        // The two short songs play out, so that none moves on while the menus are used.
        assertTrue(AppHost.runUntil(() -> !PlaybackQueue.isPlaying, 5000));

        String current = currentTitle();
        // Play next on an artist queues all of its songs without changing the current one: 2 songs
        // + Kestrel's 2 = 4.
        menu(main, "Kestrel", R.id.btn_play_next);
        assertEquals("The song will play next", ShadowToast.getTextOfLatestToast());
        assertEquals(current, currentTitle());
        assertEquals(4, PlaybackQueue.songs.size());
        // Both of the artist's songs come next, before the rest of the shuffled order.
        assertEquals(Arrays.asList(PlaybackQueue.currentIndex + 1, PlaybackQueue.currentIndex + 2),
                PlaybackQueue.queueOrder.subList(0, 2));

        tap(main, "Artists");
        // Shuffle from the artist menu replaces the queue with Kestrel's two songs and starts one
        // of them; the wait allows up to 3 s for that.
        menu(main, "Kestrel", R.id.btn_shuffle);
        assertTrue(AppHost.runUntil(() -> PlaybackQueue.songs.size() == 2
                && "Kestrel".equals(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getArtist()), 3000));
    }

    @Test
    public void listMenuActionAfterRotationDoesNotCrash() {
        // Written before start, so that the app reads the value at launch.
        prefs().edit().putInt("pref_playing_type", 1).apply();
        // The controller is kept so that the activity can be paused, stopped, saved and destroyed
        // by hand below.
        ActivityController<MainActivity> controller = AppHost.start(MEDIA);
        tap(controller.get(), "Artists");
        tapMore(controller.get(), "Kestrel");
        // Rotated while the artist's songs load: the old list has no activity to act in.
        lastDialog().findViewById(R.id.btn_add_to_queue).performClick();
        Bundle state = new Bundle();
        // The state bundle is filled during destroy, and setup then recreates the activity from it
        // with the same intent, as a rotation does.
        controller.pause().stop().saveInstanceState(state).destroy();
        Robolectric.buildActivity(MainActivity.class, controller.getIntent()).setup(state);
        // There is no assertion: the test passes when the load that was left pending finishes
        // after the old activity is gone without throwing.
        AppHost.idle(1000);
    }

    @Test
    public void queuePagePlaysATappedSongAndOffersItsMenu() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        // The player is expanded first so that its ViewPager and pages are laid out.
        click(main, R.id.ll_playback_control);
        ViewPager pages = panelView(main, R.id.view_pager);
        pages.setCurrentItem(PlaySongFragment.PAGE_QUEUE);
        // The idle lets the pager create the queue page's fragment; pageView throws until it
        // exists.
        AppHost.idle(500);
        View queuePage = pageView(main, PlaySongFragment.PAGE_QUEUE);
        tap(find(queuePage, "Mile Marker"));
        awaitPlaying("Mile Marker");
        // Tapping a song in the queue plays it from the existing queue, so all five entries
        // remain.
        assertEquals(5, PlaybackQueue.songs.size());

        // The row's more_action button opens the song menu dialog that the next lines inspect.
        tap(row(find(queuePage, "Mile Marker")).findViewById(R.id.more_action));
        // The queue's own songs have no play next or add to queue.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_play_next).getVisibility());
        // Details is still offered even though play next is hidden.
        assertTrue(AppHost.visibleTexts(main).contains("Details"));
    }

    @Test
    public void sleepTimerStopsPlayback() {
        // With repeat all the samples keep playing past their end, so only the timer can stop
        // playback.
        prefs().edit().putBoolean("pref_repeat_all", true).apply();
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        click(main, R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's only control is found by type, since the test holds no id for it; progress
        // 1 means one minute.
        SeekBar minutes = (SeekBar) findView(dialog.getWindow().getDecorView(), view -> view instanceof SeekBar);
        minutes.setProgress(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // At 55 s playback is still going and by 61 s it has stopped, which places the timer
        // within a few seconds of 60 s.
        AppHost.idle(55000);
        assertTrue(PlaybackQueue.isPlaying);
        AppHost.idle(6000);
        assertFalse(PlaybackQueue.isPlaying);
        assertTrue(PlaybackQueue.isStopped);
        // The -1 default tells a missing key apart from the 0 that the timer writes when it fires.
        assertEquals(0, prefs().getInt("pref_music_timer_minutes", -1));
    }

    @Test
    public void volumeDialogAndEqualizerButton() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Starting from a known 5 makes one press of volume up show as exactly 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(main, R.id.btn_volume);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // No equalizer app: a toast says so.
        shadowOf(main.getApplication()).checkActivities(true);
        click(main, R.id.btn_equalizer);
        assertEquals("No equalizer on this device", ShadowToast.getTextOfLatestToast());

        // With one, its panel opens on the player's audio session.
        Intent panelIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // A resolve entry for the effect-panel action now makes the same click start an activity
        // instead.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "example.equalizer";
        info.activityInfo.name = "example.equalizer.Panel";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(panelIntent, info);
        click(main, R.id.btn_equalizer);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, started.getAction());
        // The panel receives the service's audio session id, so effects apply to this player's
        // output; -1 is the default if the extra is missing.
        assertEquals(AppHost.service(PlaybackService.class).getAudioSessionId(),
                started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    @Test
    public void visualizerAsksForRecordAudioThenDrawsThePlayingAudio() throws Exception {
        prefs().edit().putInt("pref_playing_type", 1).putBoolean("pref_repeat_all", true).apply();
        // The library is set up by hand here, with every permission granted and then RECORD_AUDIO
        // denied, so that the visualizer page opens on its enable prompt.
        AppHost.registerMediaStore();
        AppHost.scanFolder(MEDIA);
        AppHost.grantPermissions();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity main = AppHost.startApp().get();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        View page = pageView(main, PlaySongFragment.PAGE_VISUALIZER);
        // While RECORD_AUDIO is denied, the page shows the enable layout instead of the
        // visualizer.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());

        page.findViewById(R.id.btn_enable_visualizer).performClick();
        AppHost.idle(100);
        // Dexter's own activity (from the manifest) asks the system, which the host answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // The intent that the click started is run as a real DexterActivity, so that its
        // permission request is recorded on that activity's shadow.
        Activity ask = AppHost.startActivity(DexterActivity.class, shadowOf(main).getNextStartedActivity()).get();
        ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The grant is set on the application before the result arrives, so a later permission
        // check by the app also sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle(200);
        VisualizerView view = page.findViewById(R.id.visualizer_full_view);
        // Once permission is granted the prompt is hidden and the full view is shown.
        assertEquals(View.GONE, page.findViewById(R.id.layout_enable_visualizer).getVisibility());
        assertTrue(view.isShown());

        // The player's audio, all at a quarter of the height, reaches the view.
        Field field = VisualizerManager.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer audio = Shadow.extract(field.get(VisualizerManager.getInstance()));
        audio.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // Every sample is the same byte, so every drawn point should be at one height;
                // returning 0 reports Visualizer.SUCCESS.
                Arrays.fill(waveform, (byte) 64);
                return 0;
            }
        });
        // The capture is delivered to the app's listener, and the idle lets any redraw it posts
        // run.
        audio.triggerDataCapture();
        AppHost.idle(50);
        float[][] lines = new float[1][];
        // This Canvas keeps only the points of the last drawLines call and ignores every other
        // drawing.
        view.draw(new Canvas() {
            @Override
            public void drawLines(float[] points, int offset, int count, Paint paint) {
                lines[0] = Arrays.copyOfRange(points, offset, offset + count);
            }
        });
        // drawLines takes four floats per segment (x0, y0, x1, y1), so 1020 floats make 255
        // segments.
        assertEquals(255 * 4, lines[0].length);
        // Index 1 is the first segment's y0, checked to within one pixel.
        assertEquals(view.getHeight() / 4f, lines[0][1], 1);
        // The second-last float is the last segment's x1, so the line reaches the right edge of
        // the view.
        assertEquals(view.getWidth(), lines[0][lines[0].length - 2], 1);
    }

    @Test
    public void notificationAndWidgetFollowThePlayer() throws Exception {
        MainActivity main = startMusic();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // A widget of the app's provider is bound with its layout, and its views are read back by
        // widgetId.
        int widgetId = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        TextView widgetTitle = widgets.getViewFor(widgetId).findViewById(R.id.widget_song_title);
        assertEquals("Low Tide", widgetTitle.getText().toString());
        PlaybackService service = AppHost.service(PlaybackService.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Low Tide", notification.extras.getString(Notification.EXTRA_TITLE));
        // Four actions; index 1 is play/pause, which the lines below press and read.
        assertEquals(4, notification.actions.length);
        // The content intent opens SplashActivity with EXPANDED_PANEL_ACTION, not MainActivity
        // directly.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.EXPANDED_PANEL_ACTION, open.getAction());
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Sending the pause action's PendingIntent pauses playback just as the button does.
        notification.actions[1].actionIntent.send();
        AppHost.idle(100);
        assertFalse(PlaybackQueue.isPlaying);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is posted again with the action labelled Play once paused.
        assertEquals("Play", shadowOf(notifications).getNotification(1).actions[1].title.toString());

        // The widget's next button skips from Low Tide to Mile Marker.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_next).performClick();
        awaitPlaying("Mile Marker");
        PlaybackController.pause(main);
        AppHost.idle(100);
        // Pausing through PlaybackController leaves the widget showing the paused song.
        assertEquals("Mile Marker", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget_song_title)).getText().toString());

        // With views recreated on every update, a new view object proves that the repeat click
        // sent a widget update.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        View before = widgets.getViewFor(widgetId);
        click(main, R.id.btn_repeat);
        assertNotSame(before, widgets.getViewFor(widgetId));
    }
}
