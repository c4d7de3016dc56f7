/*
 * Robolectric tests of the app's start path: SplashActivity restoring saved preferences, asking
 * for permissions through Dexter, and handing on to MainActivity. Each test builds its environment
 * through AppHost in a fixed order: register the media store, scan the media folder into it, grant
 * permissions, and only then start the splash. Scanning queries the store, so it needs the store
 * to be registered first. Results are read from static state the app keeps (PlaybackQueue,
 * PlaybackService.isPlayerReady) and from the intents the splash starts, which Robolectric queues
 * rather than runs. The JVM default locale is global, so it is put back after every test.
 */
package com.tellevik.play.video.music;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.karumi.dexter.DexterActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tellevik.play.video.music.fragment.MainFragment;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.activity.SplashActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * JUnit builds a new instance for each test method, so this holds the default locale as it was
     * when that test began.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // The language test sets the default to French; without this, later tests in the same JVM
        // would run with it.
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void startOpensMusicHomeWithSongs() {
        MainActivity main = startMusic();
        List<String> texts = AppHost.visibleTexts(main);
        // The list is passed as the failure message so a missing title shows what the screen did
        // show.
        assertTrue(texts.toString(), texts.contains("Low Tide"));
    }

    /** The saved language and queue are restored, the service loads the saved song. */
    @Test
    public void splashAppliesLanguageAndRestoresSavedQueue() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.registerMediaStore();
        AppHost.scanFolder(MEDIA);
        AppHost.grantPermissions();
        // The third song in the order MediaQueries returns; the folder must give at least three
        // songs, and the queue check below expects five.
        Song saved = MediaQueries.querySongs(app, null).get(2);
        // song_pos 2 matches the index used to pick saved; the language is stored as "FR", and the
        // check expects "fr", since Locale keeps language codes in lower case.
        prefs().edit().putString("pref_language", "FR").putInt("pref_playing_type", 1)
                .putLong("song_list_id", -1).putInt("song_type", 7)
                .putLong("song_id", saved.getId()).putInt("song_pos", 2).apply();

        ActivityController<SplashActivity> splash = AppHost.startSplash();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", splash.get().getResources().getConfiguration().locale.getLanguage());
        // The restored queue holds every song and points at the saved position, not at the first
        // song.
        assertEquals(5, PlaybackQueue.songs.size());
        assertEquals(2, PlaybackQueue.currentIndex);
        // action_init_player made the service load the saved song without playing it
        assertNotNull(AppHost.service(PlaybackService.class));
        // Half a second of the app's clock lets the service finish preparing the song before the
        // ready flag is read.
        AppHost.idle(500);
        assertTrue(PlaybackService.isPlayerReady);
        assertEquals(saved.getId(), PlaybackQueue.playingSongId);
        assertFalse(PlaybackQueue.isPlaying);

        // startApp runs a second splash over the same preferences and then opens MainActivity,
        // whose screen must show the restored title.
        MainActivity main = AppHost.startApp().get();
        assertTrue(AppHost.visibleTexts(main).contains(saved.getTitle()));
    }

    /** The notification's expanded-panel action is handed on: music home with the player expanded. */
    @Test
    public void expandedPanelActionOpensMusicHomeWithPlayerExpanded() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.registerMediaStore();
        AppHost.scanFolder(MEDIA);
        AppHost.grantPermissions();
        prefs().edit().putLong("song_list_id", -1).putInt("song_type", 7).apply();
        Intent open = new Intent(app, SplashActivity.class).setAction(MainActivity.EXPANDED_PANEL_ACTION);
        // Built directly rather than through AppHost.startSplash, whose launch intent has no
        // action; the notification's action must reach the splash.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        AppHost.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.EXPANDED_PANEL_ACTION, next.getAction());

        // Starting Main with the splash's own intent carries the action on, which is what expands
        // the panel.
        MainActivity main = AppHost.startActivity(MainActivity.class, next).get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    @Test
    public void splashWithNothingSavedStartsNoService() {
        AppHost.registerMediaStore();
        AppHost.scanFolder(MEDIA);
        AppHost.grantPermissions();
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        // Even with nothing saved, the splash still moves on to another activity.
        assertNotNull(shadowOf(splash.get()).peekNextStartedActivity());
        // AppHost creates a service only when it receives a start or bind intent for it, so null
        // shows the splash sent none.
        assertNull(AppHost.service(PlaybackService.class));
        assertTrue(PlaybackQueue.songs.isEmpty());
    }

    /** The first launch skips the interstitial; a later one waits for its "no ad" and goes on. */
    @Test
    public void laterStartReachesMainThroughInterstitial() {
        startMusic();
        // The default passed is true, so false proves the first run wrote the flag.
        assertFalse(prefs().getBoolean("pref_first_launch", true));
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        // Consumes the intent that startSplash waited for; the splash must have passed the
        // interstitial step and closed itself.
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void refusedPermissionsDialogClosesSplash() {
        ActivityController<SplashActivity> splash = refusePermissions();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button closes the dialog and finishes the splash instead of going on.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isShowing());
        assertTrue(splash.get().isFinishing());
    }

    /** The dialog's other button opens the app's settings; coming back granted goes on to Main. */
    @Test
    public void grantFromSettingsGoesOnToMain() {
        // Once permissions are granted the splash goes on to read media, which needs the store
        // registered.
        AppHost.registerMediaStore();
        ActivityController<SplashActivity> splash = refusePermissions();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        Intent settings = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        AppHost.grantPermissions();
        // The result code is CANCELED, so going on to Main has to come from the grants made just
        // above, not from the result.
        shadowOf(splash.get()).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        AppHost.runUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null, 5000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the splash with no grants and lets the user refuse Dexter's request. */
    private static ActivityController<SplashActivity> refusePermissions() {
        ActivityController<SplashActivity> splash = AppHost.startSplash();
        // The first activity the splash starts is Dexter's request screen.
        Intent request = shadowOf(splash.get()).getNextStartedActivity();
        // Dexter's own activity is built with that intent so that the refusal goes through its
        // result handling.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both requested permissions are refused.
        dexter.onRequestPermissionsResult(42, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppHost.idle(100);
        // Drains every queued started activity, so that afterwards the queue holds only what the
        // dialog's buttons start.
        while (shadowOf(splash.get()).getNextStartedActivity() != null) {
            // the system's permission screen that Dexter opened
        }
        return splash;
    }
}
