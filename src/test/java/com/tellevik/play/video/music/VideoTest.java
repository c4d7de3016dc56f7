package com.tellevik.play.video.music;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.exoplayer.VPlayerActivity;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static com.tellevik.play.video.music.SongMenuTest.click;
import static com.tellevik.play.video.music.SongMenuTest.clickOk;
import static com.tellevik.play.video.music.SongMenuTest.enterText;
import static com.tellevik.play.video.music.SongMenuTest.queryCount;
import static com.tellevik.play.video.music.SongMenuTest.find;
import static com.tellevik.play.video.music.SongMenuTest.lastDialog;
import static com.tellevik.play.video.music.SongMenuTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTest {

    private static final String VIDEO = "Harbor Walk.mp4";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ActivityController<MainActivity> home;
    private MainActivity main;
    private File media;

    /** Records what the app hands the MediaPlayer as playback params, which Robolectric drops. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams playbackParams) {
            params = playbackParams;
        }
    }

    @Before
    public void startHome() throws IOException {
        RecordingMediaPlayer.params = null;
        media = SongMenuTest.copyMedia(temp);
        home = AppHost.start(media);
        main = home.get();
    }

    /** Job 19: the videos tab with search, a folder's videos under its name, and the history tab. */
    @Test
    public void videoHomeListsSearchesFoldersAndHistory() {
        search(main, "walk");
        assertTrue(texts().contains(VIDEO));
        search(main, "zzz");
        assertFalse(texts().contains(VIDEO));
        search(main, "");

        showTab(2);
        assertTrue(texts().contains(main.getString(R.string.msg_no_history)));
        showTab(0);
        openPlayer().pause().stop().destroy();
        home.resume();
        showTab(2);
        assertTrue(texts().contains(VIDEO));

        showTab(1);
        row(main, "Clips", R.id.item_folder).performClick();
        AppHost.idle(500);
        List<String> folder = texts();
        assertEquals("Clips", folder.get(0));
        assertTrue(folder.toString(), folder.contains(VIDEO));
    }

    /** Back first closes an open video search, on the home and on a folder's screen. */
    @Test
    public void backClosesVideoSearchFirst() {
        search(main, "zzz");
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(find(main.getWindow().getDecorView(), SearchView.class).isIconified());
        assertTrue(texts().contains(VIDEO));

        showTab(1);
        row(main, "Clips", R.id.item_folder).performClick();
        AppHost.idle(500);
        search(main, "zzz");
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(texts().toString(), texts().contains("Clips") && texts().contains(VIDEO));
        main.onBackPressed();
        AppHost.idle(100);
        assertTrue(texts().contains(main.getString(R.string.folders)));
        assertFalse(texts().contains(main.getString(R.string.vplayer_back)));
    }

    /** Job 20: the player shows and plays the video; its time is saved and the home's button resumes it. */
    @Test
    public void playerPlaysSeeksAndResumesFromHome() {
        View playLast = main.findViewById(R.id.btn_play_last_video);
        assertEquals(View.GONE, playLast.getVisibility());
        ActivityController<VPlayerActivity> player = openPlayer();
        VPlayerActivity activity = player.get();
        assertTrue(AppHost.visibleTexts(activity).containsAll(List.of(VIDEO, "00:02", activity.getString(R.string.vplayer_pause))));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar_duration);
        seekBar.setProgress(1500);
        ReflectionHelpers.callInstanceMethod(seekBar, "onStopTrackingTouch");
        activity.findViewById(R.id.btn_play_pause).performClick();
        AppHost.idle(600);
        assertTrue(AppHost.visibleTexts(activity).contains(activity.getString(R.string.vplayer_play)));
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        player.pause().stop().destroy();
        home.resume();
        AppHost.idle(500);

        assertEquals(View.VISIBLE, playLast.getVisibility());
        playLast.performClick();
        Intent resume = shadowOf(main).getNextStartedActivity();
        assertEquals(1500L, resume.getLongExtra("last_video_time", 0));
        VPlayerActivity resumed = AppHost.startActivity(VPlayerActivity.class, resume).get();
        SeekBar resumedBar = resumed.findViewById(R.id.seek_bar_duration);
        assertTrue(AppHost.runUntil(() -> resumedBar.getProgress() >= 1500, 800));
    }

    /** The saved speed applies when the video starts; the speed and pitch dialogs reach the player. */
    @Config(shadows = RecordingMediaPlayer.class)
    @Test
    public void speedAndPitchDialogsReachThePlayer() {
        prefs().edit().putFloat("pref_playback_speed", 1.5f).apply();
        VPlayerActivity activity = openPlayer().get();
        assertEquals(1.5f, RecordingMediaPlayer.params.getSpeed(), 0.001f);

        activity.findViewById(R.id.btn_speed).performClick();
        AppHost.idle(100);
        click(R.id.btn_increase_speed);
        assertEquals(1.55f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        click(R.id.btn_reset);
        assertEquals(1f, RecordingMediaPlayer.params.getSpeed(), 0.001f);
        lastDialog().dismiss();

        activity.findViewById(R.id.btn_pitch).performClick();
        AppHost.idle(100);
        SeekBar pitch = lastDialog().findViewById(R.id.seek_bar_speed);
        pitch.setProgress(0);
        ReflectionHelpers.callInstanceMethod(pitch, "onStopTrackingTouch");
        assertEquals(0.1f, RecordingMediaPlayer.params.getPitch(), 0.001f);
    }

    /** The timer dialog's countdown closes the player when it runs out, and not before. */
    @Test
    public void timerClosesThePlayer() {
        VPlayerActivity activity = openPlayer().get();
        activity.findViewById(R.id.btn_timer).performClick();
        AppHost.idle(100);
        click(R.id.btn_enable_timer);
        AppHost.idle(4 * 60_000);
        assertFalse(activity.isFinishing());
        AppHost.idle(61_000);
        assertTrue(activity.isFinishing());
    }

    /** A timer switched off again leaves the player open. */
    @Test
    public void timerSwitchedOffKeepsThePlayer() {
        VPlayerActivity activity = openPlayer().get();
        activity.findViewById(R.id.btn_timer).performClick();
        AppHost.idle(100);
        click(R.id.btn_enable_timer);
        click(R.id.btn_enable_timer);
        AppHost.idle(6 * 60_000);
        assertFalse(activity.isFinishing());
    }

    /** Job 21: the video menu's details, share, rename and delete. */
    @Test
    public void videoMenuShowsSharesRenamesAndDeletes() {
        File video = new File(media, "Clips/" + VIDEO);
        menuClick(VIDEO, R.id.action_detail);
        assertTrue(String.join("\n", texts()).contains(video.getAbsolutePath()));
        lastDialog().dismiss();

        menuClick(VIDEO, R.id.action_share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));

        menuClick(VIDEO, R.id.action_rename);
        enterText(lastDialog(), "Trip");
        File renamed = new File(media, "Clips/Trip.mp4");
        assertTrue(renamed.exists() && !video.exists());
        assertEquals(1, queryCount(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
                renamed.getAbsolutePath()));
        assertTrue(texts().contains("Trip.mp4"));

        menuClick("Trip.mp4", R.id.action_delete);
        clickOk(lastDialog());
        assertFalse(renamed.exists());
        assertEquals(0, queryCount(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?",
                renamed.getAbsolutePath()));
        assertFalse(texts().contains("Trip.mp4"));
    }

    /** Cut opens the cutter app when it is installed, else its store page. */
    @Test
    public void videoCutOpensTheCutterOrItsStorePage() {
        String cutter = "com.editor.mp3.cutter.ringtone.video.maker.trimmer";
        menuClick(VIDEO, R.id.action_cut);
        assertEquals("market://details?id=" + cutter, shadowOf(main).getNextStartedActivity().getDataString());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = cutter;
        info.activityInfo.name = cutter + ".Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(cutter), info);
        menuClick(VIDEO, R.id.action_cut);
        assertEquals(cutter, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Rename refuses an empty name and a name a listed video has (in any case); the file stays. */
    @Test
    public void videoRenameRefusesEmptyOrTakenName() {
        menuClick(VIDEO, R.id.action_rename);
        enterText(lastDialog(), " ");
        assertEquals(main.getString(R.string.msg_video_title_empty), ShadowToast.getTextOfLatestToast());
        menuClick(VIDEO, R.id.action_rename);
        enterText(lastDialog(), "harbor walk");
        assertEquals(main.getString(R.string.msg_file_path_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(media, "Clips/" + VIDEO).exists());
    }

    /** Renaming the last played video keeps the play-last button on it; deleting it turns the button off. */
    @Test
    public void lastVideoFollowsRenameAndDelete() {
        openPlayer().pause().stop().destroy();
        home.resume();
        AppHost.idle(500);
        menuClick(VIDEO, R.id.action_rename);
        enterText(lastDialog(), "Trip");
        assertEquals(new File(media, "Clips/Trip.mp4").getAbsolutePath(), prefs().getString("last_video_path", null));
        menuClick("Trip.mp4", R.id.action_delete);
        clickOk(lastDialog());
        assertFalse(prefs().getBoolean("play_last_video", true));
        assertFalse(main.findViewById(R.id.btn_play_last_video).isShown());
    }

    /** A folder's screen renames and deletes its videos too. */
    @Test
    public void folderScreenRenamesAndDeletes() {
        showTab(1);
        row(main, "Clips", R.id.item_folder).performClick();
        AppHost.idle(500);
        menuClick(VIDEO, R.id.action_rename);
        enterText(lastDialog(), "Trip");
        assertTrue(texts().contains("Trip.mp4"));
        menuClick("Trip.mp4", R.id.action_delete);
        clickOk(lastDialog());
        assertFalse(new File(media, "Clips/Trip.mp4").exists());
        assertFalse(texts().contains("Trip.mp4"));
        assertEquals(main.getString(R.string.msg_delete_video_success), ShadowToast.getTextOfLatestToast());
    }

    private List<String> texts() {
        return AppHost.visibleTexts(main);
    }

    private void menuClick(String title, int action) {
        row(main, title, R.id.btn_more).findViewById(R.id.btn_more).performClick();
        AppHost.idle(100);
        click(action);
    }

    private void showTab(int tab) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab, false);
        AppHost.idle(500);
    }

    /** Opens the screen's search and types query into it. */
    static void search(MainActivity main, String query) {
        SearchView searchView = find(main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView(),
                SearchView.class);
        searchView.setIconified(false);
        searchView.setQuery(query, false);
        AppHost.idle(100);
    }

    /** Taps the video's row on the shown list and starts the player it asks for. */
    private ActivityController<VPlayerActivity> openPlayer() {
        row(main, VIDEO, R.id.btn_more).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VPlayerActivity.class.getName(), intent.getComponent().getClassName());
        home.pause();
        ActivityController<VPlayerActivity> player = AppHost.startActivity(VPlayerActivity.class, intent);
        AppHost.idle(100);
        return player;
    }
}
