/*
 * UI tests for the actions in a song's menu: play next, add to queue, share, details, ringtone,
 * rename, delete and cut. startMusicCopy must run first in each test: it copies the media into a
 * temporary folder, so that rename and delete act on copies, and starts the app on that copy with
 * repeat one on. Results are read from PlaybackQueue, toasts, the activity's started intents, the
 * copied files and MediaStore rows.
 */
package com.tellevik.play.video.music;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import com.music.ringdroid.RingdroidEditActivity;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SongMenuTest extends AppTest {

    /**
     * JUnit deletes the folder and its copied media after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Both fields are null until startMusicCopy sets them.
     */
    private File media;
    private MainActivity main;

    /** Play next, share and details. */
    @Test
    public void songMenuQueuesSharesAndShowsDetails() throws IOException {
        startMusicCopy();
        tap(main, "Low Tide");
        // Play next places the song right after currentIndex.
        menu(main, "Morning Call", R.id.btn_play_next);
        assertEquals("Morning Call", PlaybackQueue.songs.get(PlaybackQueue.currentIndex + 1).getTitle());

        menu(main, "Mile Marker", R.id.btn_send);
        // The share goes through a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        menu(main, "Mile Marker", R.id.btn_details);
        assertTrue(String.join("\n", AppHost.visibleTexts(main)).contains("Mile Marker.wav"));
    }

    /** Add to queue appends; play next and add to queue refuse the playing song, add to queue a queued one. */
    @Test
    public void queueActionsAppendOrRefuse() throws IOException {
        startMusicCopy();
        menu(main, "Mile Marker", R.id.btn_add_to_queue);
        menu(main, "Low Tide", R.id.btn_add_to_queue);
        // Add to queue appends: Low Tide lands at index 1, after Mile Marker.
        assertEquals("Low Tide", PlaybackQueue.songs.get(1).getTitle());
        // Adding a song that is already queued is refused with a toast.
        menu(main, "Low Tide", R.id.btn_add_to_queue);
        assertEquals(main.getString(R.string.msg_song_in_queue), ShadowToast.getTextOfLatestToast());
        tap(main, "Low Tide");
        // Play next refuses the song that is playing, and it stays at currentIndex.
        menu(main, "Low Tide", R.id.btn_play_next);
        assertEquals(main.getString(R.string.msg_not_add_play_next), ShadowToast.getTextOfLatestToast());
        assertEquals("Low Tide", PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle());
    }

    /** Set as ringtone first asks for the write-settings grant, then sets the song once granted. */
    @Test
    public void setAsRingtoneAsksForTheGrantFirst() throws IOException {
        startMusicCopy();
        // MODE_ERRORED denies the write-settings grant, so the menu offers to open settings.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        menu(main, "Low Tide", R.id.btn_set_as_ringtone);
        tap(main, "Go to settings");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // No ringtone is set while the grant is missing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result is delivered as if the user came back from settings, and the app then checks
        // the grant again, now allowed.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AppHost.idle(100);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI's trailing id resolves back to Low Tide in the store.
        assertEquals("Low Tide", MediaQueries.getSongById(main, ContentUris.parseId(ringtone)).getTitle());
    }

    /** Rename moves the file and its store row; delete removes both. */
    @Test
    public void renameAndDeleteChangeFileAndStore() throws IOException {
        startMusicCopy();
        File song = new File(media, "Aurora Lane/Harbor Songs/Low Tide.wav");
        File renamed = new File(song.getParentFile(), "Ebb.wav");
        menu(main, "Low Tide", R.id.btn_rename);
        enter(main, "Ebb");
        assertTrue(renamed.exists() && !song.exists());
        // Exactly one store row points at the renamed file.
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
        assertTrue(AppHost.visibleTexts(main).contains("Ebb"));

        menu(main, "Ebb", R.id.btn_delete);
        tap(main, "OK");
        assertFalse(renamed.exists());
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
        assertFalse(AppHost.visibleTexts(main).contains("Ebb"));
    }

    /** Rename refuses an empty name and one taken in the folder; delete refuses the playing song. */
    @Test
    public void renameAndDeleteRefusals() throws IOException {
        startMusicCopy();
        menu(main, "Morning Call", R.id.btn_rename);
        // A name of only spaces is refused as empty.
        enter(main, "  ");
        assertEquals(main.getString(R.string.msg_song_title_empty), ShadowToast.getTextOfLatestToast());
        menu(main, "Morning Call", R.id.btn_rename);
        // A song's own current name is refused, because that file already exists in its folder.
        enter(main, "Morning Call");
        assertEquals(main.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        // Tapping the song plays it, which makes the delete below refuse and leaves the file in
        // place.
        tap(main, "Morning Call");
        menu(main, "Morning Call", R.id.btn_delete);
        assertEquals(main.getString(R.string.msg_delete_playing_song), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(media, "Morning Call.wav").exists());
    }

    /** Cut starts the ringtone editor on the song's file. */
    @Test
    public void cutOpensTheRingtoneEditorOnTheSong() throws IOException {
        startMusicCopy();
        menu(main, "Low Tide", R.id.btn_cut);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the copied file's absolute path in the "file_name" extra.
        assertEquals(new File(media, "Aurora Lane/Harbor Songs/Low Tide.wav").getAbsolutePath(),
                editor.getStringExtra("file_name"));
    }

    /** The samples last a second each: repeat one keeps a tapped song playing while its menu is used. */
    private void startMusicCopy() throws IOException {
        media = copyMedia(temp);
        prefs().edit().putInt("pref_playing_type", 1).putBoolean("pref_repeat_one", true).apply();
        // The app starts on the copy, so the songs it shows and edits are the temporary files.
        main = AppHost.start(media).get();
    }

    private void setWriteSettings(int mode) {
        // The app op is set for this process's uid and package, the pair the app's own grant check
        // uses.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), mode);
    }
}
