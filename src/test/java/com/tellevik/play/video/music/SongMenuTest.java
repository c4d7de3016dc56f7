package com.tellevik.play.video.music;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.music.ringdroid.RingdroidEditActivity;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Playlist;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SongMenuTest extends AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File media;
    private MainActivity main;

    /** Job 12: play next, add to playlist, share and details. */
    @Test
    public void songMenuQueuesSharesAndShowsDetails() throws IOException {
        startMusicCopy();
        tapRow("Low Tide");
        menuClick("Morning Call", R.id.btn_play_next);
        assertEquals("Morning Call", PlaybackQueue.songs.get(PlaybackQueue.currentIndex + 1).getTitle());

        menuClick("Mile Marker", R.id.btn_add_to_playlist);
        click(R.id.create_new);
        enterText("Road");
        Playlist road = MediaQueries.getPlaylists(main).get(0);
        assertEquals("Road", road.getName());
        assertEquals("Mile Marker", MediaQueries.getPlaylistSongs(main, road.getId()).get(0).getTitle());

        menuClick("Mile Marker", R.id.btn_send);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.hasExtra(Intent.EXTRA_STREAM));
        menuClick("Mile Marker", R.id.btn_details);
        assertTrue(String.join("\n", AppHost.visibleTexts(main)).contains("Mile Marker.wav"));
    }

    /** Add to queue appends; play next and add to queue refuse the playing song, add to queue a queued one. */
    @Test
    public void queueActionsAppendOrRefuse() throws IOException {
        startMusicCopy();
        menuClick("Mile Marker", R.id.btn_add_to_queue);
        menuClick("Low Tide", R.id.btn_add_to_queue);
        assertEquals("Low Tide", PlaybackQueue.songs.get(1).getTitle());
        menuClick("Low Tide", R.id.btn_add_to_queue);
        assertEquals(main.getString(R.string.msg_song_in_queue), ShadowToast.getTextOfLatestToast());
        tapRow("Low Tide");
        menuClick("Low Tide", R.id.btn_play_next);
        assertEquals(main.getString(R.string.msg_not_add_play_next), ShadowToast.getTextOfLatestToast());
        assertEquals("Low Tide", PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle());
    }

    /** Set as ringtone first asks for the write-settings grant, then sets the song once granted. */
    @Test
    public void setAsRingtoneAsksForTheGrantFirst() throws IOException {
        startMusicCopy();
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        menuClick("Low Tide", R.id.btn_set_as_ringtone);
        clickOk(lastDialog());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AppHost.idle(100);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Low Tide", MediaQueries.getSongById(main, ContentUris.parseId(ringtone)).getTitle());
    }

    /** Rename moves the file and its store row; delete removes both. */
    @Test
    public void renameAndDeleteChangeFileAndStore() throws IOException {
        startMusicCopy();
        File song = new File(media, "Aurora Lane/Harbor Songs/Low Tide.wav");
        File renamed = new File(song.getParentFile(), "Ebb.wav");
        menuClick("Low Tide", R.id.btn_rename);
        enterText("Ebb");
        assertTrue(renamed.exists() && !song.exists());
        assertEquals(1, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
        assertTrue(AppHost.visibleTexts(main).contains("Ebb"));

        menuClick("Ebb", R.id.btn_delete);
        clickOk(lastDialog());
        assertFalse(renamed.exists());
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, renamed));
        assertFalse(AppHost.visibleTexts(main).contains("Ebb"));
    }

    /** Rename refuses an empty name and one taken in the folder; delete refuses the playing song. */
    @Test
    public void renameAndDeleteRefusals() throws IOException {
        startMusicCopy();
        menuClick("Morning Call", R.id.btn_rename);
        enterText("  ");
        assertEquals(main.getString(R.string.msg_song_title_empty), ShadowToast.getTextOfLatestToast());
        menuClick("Morning Call", R.id.btn_rename);
        enterText("Morning Call");
        assertEquals(main.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        tapRow("Morning Call");
        menuClick("Morning Call", R.id.btn_delete);
        assertEquals(main.getString(R.string.msg_delete_playing_song), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(media, "Morning Call.wav").exists());
    }

    /** Cut opens the ringtone editor on the song, which saves the chosen span as a new ringtone. */
    @Test
    public void cutSavesTheChosenSpanAsANewRingtone() throws IOException {
        startMusicCopy();
        menuClick("Low Tide", R.id.btn_cut);
        RingdroidEditActivity editor = edit(shadowOf(main).getNextStartedActivity(), "0.25", "0.75");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The store reads the new file's length from its headers.
        File cut = new File(media, "Aurora Lane/Harbor Songs/Low Tide_cut1.wav");
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.DATA + "=? AND "
                        + MediaStore.Audio.Media.IS_RINGTONE + "=1", new String[]{cut.getAbsolutePath()}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(500, cursor.getLong(0));
        }
    }

    /** The editor refuses an empty, a reversed and an overlong span, and saves nothing. */
    @Test
    public void editorRefusesEmptyOrReversedSpan() throws IOException {
        startMusicCopy();
        Intent intent = new Intent(Intent.ACTION_EDIT).putExtra("file_name", media + "/Morning Call.wav");
        RingdroidEditActivity editor = null;
        for (String[] span : new String[][]{{"0.5", "0.5"}, {"0.8", "0.2"}, {"0", "9"}, {"", ""}}) {
            editor = edit(intent, span[0], span[1]);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Choose a start before the end"));
        }
        assertFalse(editor.isFinishing());
        assertEquals(1, media.list((dir, name) -> name.startsWith("Morning Call")).length);
    }

    // ---- helpers, also for VideoTest

    private void startMusicCopy() throws IOException {
        media = copyMedia(temp);
        prefs().edit().putInt("pref_playing_type", 1).apply();
        main = AppHost.start(media).get();
    }

    /** A copy of the sample media, which the menus change. */
    static File copyMedia(TemporaryFolder temp) throws IOException {
        File media = temp.newFolder("media");
        Path from = MEDIA.toPath();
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

    /** The first shown view of the type, or TextView with the text. */
    static <T> T find(View view, Class<T> type, String text) {
        return type.cast(findView(view, found -> type.isInstance(found) && found.isShown()
                && (text == null || text.contentEquals(((TextView) found).getText()))));
    }

    /** The view id in the list row that shows title. */
    static View row(Activity activity, String title, int id) {
        View row = find(activity.getWindow().getDecorView(), TextView.class, title);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    private void tapRow(String title) {
        row(main, title, R.id.item_song).performClick();
        AppHost.idle(500);
    }

    private void menuClick(String title, int button) {
        row(main, title, R.id.more_action).performClick();
        AppHost.idle(100);
        click(button);
    }

    private RingdroidEditActivity edit(Intent intent, String start, String end) {
        RingdroidEditActivity editor = AppHost.startActivity(RingdroidEditActivity.class, intent).get();
        ((EditText) editor.findViewById(RingdroidEditActivity.START_ID)).setText(start);
        ((EditText) editor.findViewById(RingdroidEditActivity.END_ID)).setText(end);
        editor.findViewById(RingdroidEditActivity.SAVE_ID).performClick();
        return editor;
    }

    static void click(int id) {
        lastDialog().findViewById(id).performClick();
        AppHost.idle(100);
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    /** Types text into the last dialog's text field and taps OK. */
    static void enterText(String text) {
        find(lastDialog().getWindow().getDecorView(), EditText.class, null).setText(text);
        clickOk(lastDialog());
    }

    private void setWriteSettings(int mode) {
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), main.getPackageName(), mode);
    }

    /** The store rows of the file. */
    static int count(Uri uri, File file) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            return cursor.getCount();
        }
    }
}
