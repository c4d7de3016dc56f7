/*
 * Robolectric tests of the video side: the home's videos, folders and history tabs, a folder's
 * screen, the VPlayerActivity player and its dialogs, and the video menu's actions. Before each
 * test the media is copied into a fresh temporary folder and the whole app is started on it with
 * AppHost.start, so renames and deletes never reach another test. openPlayer and closePlayer pause
 * the home before the player starts and resume it after the player is destroyed, the lifecycle
 * order Android follows when one activity covers another. RecordingMediaPlayer replaces
 * Robolectric's MediaPlayer shadow in the one test that must see the speed and pitch the app sets.
 */
package com.tellevik.play.video.music;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.exoplayer.VPlayerActivity;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTest {

    /**
     * A video inside the Clips folder of the copied media; tests build its path as Clips/ plus
     * this name.
     */
    private static final String VIDEO = "Harbor Walk.mp4";

    /**
     * The folder is deleted after each test, so every test starts from untouched media files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<MainActivity> home;
    private MainActivity main;
    /**
     * Root of this test's copied media, the folder the store was filled from.
     */
    private File media;

    /** Records the playback params the app hands the MediaPlayer, which Robolectric drops. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static so a test can read it without a handle on the shadow; it holds only the most
         * recent params set.
         */
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams playbackParams) {
            params = playbackParams;
        }
    }

    @Before
    public void startHome() throws IOException {
        // The media is copied first because AppHost.start scans this folder into the store before
        // starting the splash.
        media = copyMedia(temp);
        home = AppHost.start(media);
        main = home.get();
    }

    /** The videos tab with search, a folder's videos under its name, and the history tab. */
    @Test
    public void videoHomeListsSearchesFoldersAndHistory() {
        // "walk" matches "Harbor Walk.mp4" although the case differs, so the search ignores case.
        search("walk");
        assertTrue(texts().contains(VIDEO));
        search("zzz");
        assertFalse(texts().contains(VIDEO));
        // Clearing the query restores the full list before the test switches tabs.
        search("");
        // Tab 2 is history, 1 is folders (openFolder taps "Clips" there) and 0 is the videos list.
        showTab(main, 2);
        assertTrue(texts().contains(main.getString(R.string.msg_no_history)));
        showTab(main, 0);
        // Playing the video once is what puts it in the history.
        closePlayer(openPlayer());
        showTab(main, 2);
        assertTrue(texts().contains(VIDEO));

        openFolder();
        // A folder's screen shows the folder's name as its first text.
        assertEquals("Clips", texts().get(0));
        assertTrue(texts().contains(VIDEO));
    }

    /** Back first closes an open video search, on the home and on a folder's screen. */
    @Test
    public void backClosesVideoSearchFirst() {
        search("zzz");
        // The first back only collapses the search and leaves the screen as it is.
        main.onBackPressed();
        assertTrue(searchView().isIconified());
        openFolder();
        search("zzz");
        // On a folder's screen, the first back closes the search and brings back the full folder
        // list; only the second back leaves the folder.
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(texts().contains("Clips") && texts().contains(VIDEO));
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(texts().contains(main.getString(R.string.folders)));
    }

    /** A folder's screen puts a played video first in the history without harming other ids. */
    @Test
    public void folderScreenKeepsHistoryEntriesWhole() {
        // History is stored as comma-separated ids ending in a comma; the expected value implies
        // the played video's id is 1, so it moves to the front while 11 stays whole.
        prefs().edit().putString("pref_list_history_video", "11,1,").apply();
        openFolder();
        openPlayer();
        assertEquals("1,11,", prefs().getString("pref_list_history_video", ""));
    }

    /** The player shows and plays the video; its time is saved and the home's button resumes it. */
    @Test
    public void playerPlaysSeeksAndResumesFromHome() {
        View playLast = main.findViewById(R.id.btn_play_last_video);
        // The play-last button stays hidden until a video has been played.
        assertEquals(View.GONE, playLast.getVisibility());
        ActivityController<VPlayerActivity> player = openPlayer();
        VPlayerActivity activity = player.get();
        // "00:02" is the length shown for the video, and "Pause" shows it is playing.
        assertTrue(AppHost.visibleTexts(activity).containsAll(List.of(VIDEO, "00:02", "Pause")));
        // 1500 ms into the roughly 2 s video, then the play/pause button pauses it there.
        seek(activity.findViewById(R.id.seek_bar_duration), 1500);
        activity.findViewById(R.id.btn_play_pause).performClick();
        // After 600 ms of the app's clock the button reads "Play", so playback stopped.
        AppHost.idle(600);
        assertTrue(AppHost.visibleTexts(activity).contains("Play"));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        // Back only finishes the activity; closePlayer runs the rest of the lifecycle and resumes
        // the home, which saves the time and shows play-last.
        closePlayer(player);

        assertEquals(View.VISIBLE, playLast.getVisibility());
        playLast.performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        SeekBar bar = AppHost.startActivity(VPlayerActivity.class, resume).get().findViewById(R.id.seek_bar_duration);
        // Resuming must reach the saved 1500 ms within 800 ms of the app's clock.
        assertTrue(AppHost.runUntil(() -> bar.getProgress() >= 1500, 800));
    }

    /** The saved speed applies when the video starts; the speed and pitch dialogs reach the player. */
    @Config(shadows = RecordingMediaPlayer.class)
    @Test
    public void speedAndPitchDialogsReachThePlayer() {
        prefs().edit().putFloat("pref_playback_speed", 1.5f).apply();
        VPlayerActivity activity = openPlayer().get();
        // The saved 1.5 is already set on the player when the video starts, before any dialog is
        // opened.
        assertEquals(1.5f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        activity.findViewById(R.id.btn_speed).performClick();
        AppHost.idle(100);
        click(R.id.btn_increase_speed);
        // One step of increase adds 0.05: 1.5 becomes 1.55.
        assertEquals(1.55f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        click(R.id.btn_reset);
        // Reset goes back to normal speed 1.0, not to the saved 1.5.
        assertEquals(1f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        lastDialog().dismiss();

        activity.findViewById(R.id.btn_pitch).performClick();
        AppHost.idle(100);
        // The pitch bar at its lowest position gives pitch 0.1.
        seek(lastDialog().findViewById(R.id.seek_bar_speed), 0);
        assertEquals(0.1f, RecordingMediaPlayer.params.getPitch(), 0.001f);
    }

    /** The timer dialog's countdown closes the player when it runs out, not before; switched off, it does not. */
    @Test
    public void timerClosesThePlayer() {
        VPlayerActivity activity = openPlayer().get();
        activity.findViewById(R.id.btn_timer).performClick();
        AppHost.idle(100);
        // Two clicks switch the timer on and then off again; six minutes then pass without closing
        // the player.
        click(R.id.btn_enable_timer);
        click(R.id.btn_enable_timer);
        // idleFor advances the main looper's clock in one jump and runs every message that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(activity.isFinishing());
        // Switched on again: still open after 4 minutes and closed after 5 min 1 s, so the
        // countdown ends between those two.
        click(R.id.btn_enable_timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(activity.isFinishing());
    }

    /** The video menu's details, share, rename and delete. */
    @Test
    public void videoMenuShowsSharesRenamesAndDeletes() {
        File video = new File(media, "Clips/" + VIDEO);
        File renamed = new File(media, "Clips/Trip.mp4");
        menu(main, VIDEO, R.id.action_detail);
        // The path is searched in the joined texts because it may sit inside a longer text of the
        // details dialog.
        assertTrue(String.join("\n", texts()).contains(video.getAbsolutePath()));
        lastDialog().dismiss();
        menu(main, VIDEO, R.id.action_share);
        // Share starts a chooser; the send intent it offers is carried in EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));

        menu(main, VIDEO, R.id.action_rename);
        // Only the name is typed; the .mp4 extension is kept, giving Trip.mp4.
        enter(main, "Trip");
        assertTrue(renamed.exists() && !video.exists());
        // The store row follows the rename: exactly one row has the new path, and after the delete
        // none does.
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, renamed));
        assertTrue(texts().contains("Trip.mp4"));
        menu(main, "Trip.mp4", R.id.action_delete);
        tap(main, "OK");
        assertFalse(renamed.exists());
        assertEquals(0, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, renamed));
        assertFalse(texts().contains("Trip.mp4"));
    }

    /** Cut opens the cutter app when it is installed, else its store page. */
    @Test
    public void videoCutOpensTheCutterOrItsStorePage() {
        // The package of the cutter app that the cut action looks for.
        String cutter = "com.editor.mp3.cutter.ringtone.video.maker.trimmer";
        menu(main, VIDEO, R.id.action_cut);
        // With that package not installed, cut opens its store page.
        assertEquals("market://details?id=" + cutter, shadowOf(main).getNextStartedActivity().getDataString());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = cutter;
        info.activityInfo.name = cutter + ".Main";
        // Registers a launcher activity for the package, so the app's lookup finds it installed
        // and launches it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(cutter), info);
        menu(main, VIDEO, R.id.action_cut);
        assertEquals(cutter, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Rename refuses an empty name, a listed video's name in any case and an unlisted file's name. */
    @Test
    public void videoRenameRefusesEmptyOrTakenName() throws IOException {
        menu(main, VIDEO, R.id.action_rename);
        // A single space counts as an empty name.
        enter(main, " ");
        assertEquals(main.getString(R.string.msg_video_title_empty), ShadowToast.getTextOfLatestToast());
        menu(main, VIDEO, R.id.action_rename);
        // Differs from the existing name only in case, and is refused as taken.
        enter(main, "harbor walk");
        assertEquals(main.getString(R.string.msg_file_path_exist), ShadowToast.getTextOfLatestToast());
        // Created after the scan, so this file is on disk but not in the store; renaming onto it
        // fails another way, and the original file stays.
        assertTrue(new File(media, "Clips/Notes.mp4").createNewFile());
        menu(main, VIDEO, R.id.action_rename);
        enter(main, "Notes");
        assertEquals(main.getString(R.string.rename_video_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(media, "Clips/" + VIDEO).exists());
    }

    /** A rotation closes an open video menu, and the history tab still lists history only. */
    @Test
    public void rotationClosesVideoMenuAndKeepsHistoryTab() {
        openFolder();
        tapMore(main, VIDEO);
        Bundle state = new Bundle();
        // Saving state and destroying, then building a new MainActivity from the same intent and
        // bundle, reproduces a rotation.
        home.saveInstanceState(state).pause().stop().destroy();
        home = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state);
        main = home.get();
        AppHost.idle(500);
        // The menu's "Rename" item is gone after the rebuild.
        assertFalse(texts().contains(main.getString(R.string.rename)));
        // Back leaves the restored folder screen for the home with its tabs.
        main.onBackPressed();
        AppHost.idle(500);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>"; position 2
        // is the history page.
        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        // Nothing has been played, so the history shows its empty text and not the folder's
        // videos.
        assertEquals(View.VISIBLE, history.requireView().findViewById(R.id.text_no_item).getVisibility());
    }

    /** Play-last follows a rename of the last video and is turned off when it is deleted. */
    @Test
    public void lastVideoFollowsRenameAndDelete() {
        closePlayer(openPlayer());
        menu(main, VIDEO, R.id.action_rename);
        enter(main, "Trip");
        // The saved last-video path moves to the renamed file.
        assertEquals(new File(media, "Clips/Trip.mp4").getPath(), prefs().getString("last_video_path", null));
        menu(main, "Trip.mp4", R.id.action_delete);
        tap(main, "OK");
        // The default passed is true, so false proves the delete switched play-last off.
        assertFalse(prefs().getBoolean("play_last_video", true));
        assertFalse(main.findViewById(R.id.btn_play_last_video).isShown());
    }

    /** A folder's screen deletes its videos too. */
    @Test
    public void folderScreenDeletes() {
        openFolder();
        menu(main, VIDEO, R.id.action_delete);
        tap(main, "OK");
        assertFalse(new File(media, "Clips/" + VIDEO).exists());
        assertFalse(texts().contains(VIDEO));
        assertEquals(main.getString(R.string.msg_delete_video_success), ShadowToast.getTextOfLatestToast());
    }

    private List<String> texts() {
        return AppHost.visibleTexts(main);
    }

    private void openFolder() {
        showTab(main, 1);
        tap(main, "Clips");
    }

    /** The shown screen's search. */
    private SearchView searchView() {
        // Only the shown SearchView is taken, as the content holds more than one screen or page.
        return (SearchView) findView(main.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .requireView(), view -> view instanceof SearchView && view.isShown());
    }

    /** Opens the shown screen's search and types query into it. */
    private void search(String query) {
        SearchView searchView = searchView();
        // Opening the search first and setting the query without submitting it filters as typing
        // would.
        searchView.setIconified(false);
        searchView.setQuery(query, false);
        AppHost.idle(100);
    }

    /** A user's drag of the bar to progress. */
    private static void seek(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone does not call the listener's onStopTrackingTouch; calling SeekBar's
        // non-public method of that name by reflection notifies it as the end of a drag would.
        ReflectionHelpers.callInstanceMethod(seekBar, "onStopTrackingTouch");
    }

    /** Taps the video's row on the shown list and starts the player it opens over the home. */
    private ActivityController<VPlayerActivity> openPlayer() {
        row(find(main, VIDEO)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The home is paused before the player is built, as Android pauses the covered activity
        // before creating the new one.
        home.pause();
        return AppHost.startActivity(VPlayerActivity.class, intent);
    }

    private void closePlayer(ActivityController<VPlayerActivity> player) {
        // The player goes through the rest of its lifecycle before the home resumes, then 500 ms
        // let the home refresh.
        player.pause().stop().destroy();
        home.resume();
        AppHost.idle(500);
    }
}
