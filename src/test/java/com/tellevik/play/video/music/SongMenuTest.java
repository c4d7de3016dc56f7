package com.tellevik.play.video.music;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.music.ringdroid.RingdroidEditActivity;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SongMenuTest extends AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File media;

    /** Job 12: the menu's queue actions, add to playlist, share and details reach their targets. */
    @Test
    public void songMenuQueuesSharesAndShowsDetails() throws IOException {
        MainActivity main = startMusicCopy();
        tapRow(main, "Low Tide");
        menuClick(main, "Morning Call", R.id.btn_play_next);
        assertEquals("Morning Call", PlaybackQueue.songs.get(PlaybackQueue.currentIndex + 1).getTitle());
        assertEquals(main.getString(R.string.msg_play_next), ShadowToast.getTextOfLatestToast());

        menuClick(main, "Mile Marker", R.id.btn_add_to_playlist);
        click(R.id.create_new);
        enterText(lastDialog(), "Road");
        assertTrue(AppHost.visibleTexts(main).toString(), queryCount(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists.NAME + "=?", "Road") == 1);

        menuClick(main, "Mile Marker", R.id.btn_send);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        menuClick(main, "Mile Marker", R.id.btn_details);
        assertTrue(AppHost.visibleTexts(main).toString(),
                String.join("\n", AppHost.visibleTexts(main)).contains("Mile Marker.wav"));
    }

    /** Play next and add to queue refuse the playing song; add to queue refuses a queued one. */
    @Test
    public void queueActionsRefuseThePlayingOrQueuedSong() throws IOException {
        MainActivity main = startMusicCopy();
        tapRow(main, "Low Tide");
        int size = PlaybackQueue.songs.size();
        menuClick(main, "Low Tide", R.id.btn_play_next);
        assertEquals(main.getString(R.string.msg_not_add_play_next), ShadowToast.getTextOfLatestToast());
        menuClick(main, "Mile Marker", R.id.btn_add_to_queue);
        assertEquals(main.getString(R.string.msg_song_in_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(size, PlaybackQueue.songs.size());
        assertEquals("Low Tide", PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getTitle());
    }

    /** Add to queue appends a song to a queue that lacks it, last in the play order. */
    @Test
    public void addToQueueAppendsTheSong() throws IOException {
        MainActivity main = startMusicCopy();
        menuClick(main, "Mile Marker", R.id.btn_add_to_queue);
        menuClick(main, "Low Tide", R.id.btn_add_to_queue);
        assertEquals(main.getString(R.string.msg_add_to_queue), ShadowToast.getTextOfLatestToast());
        assertEquals("Low Tide", PlaybackQueue.songs.get(1).getTitle());
        assertEquals(Integer.valueOf(1), PlaybackQueue.queueOrder.get(PlaybackQueue.queueOrder.size() - 1));
    }

    /** Set as ringtone first asks for the write-settings grant, then sets the song once granted. */
    @Test
    public void setAsRingtoneAsksForTheGrantFirst() throws IOException {
        MainActivity main = startMusicCopy();
        setWriteSettings(main, AppOpsManager.MODE_ERRORED);
        menuClick(main, "Low Tide", R.id.btn_set_as_ringtone);
        assertTrue(AppHost.visibleTexts(main).contains(main.getString(R.string.title_need_permissions)));
        clickOk(lastDialog());
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));

        setWriteSettings(main, AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        AppHost.idle(100);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE);
        assertEquals(songUri("Low Tide"), ringtone);
    }

    /** Rename moves the file and its store row; delete removes both. */
    @Test
    public void renameAndDeleteChangeFileAndStore() throws IOException {
        MainActivity main = startMusicCopy();
        File song = new File(media, "Aurora Lane/Harbor Songs/Low Tide.wav");
        menuClick(main, "Low Tide", R.id.btn_rename);
        enterText(lastDialog(), "Ebb");
        assertFalse(song.exists());
        File renamed = new File(song.getParentFile(), "Ebb.wav");
        assertTrue(renamed.exists());
        assertEquals(1, queryCount(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", renamed.getAbsolutePath()));
        assertTrue(AppHost.visibleTexts(main).contains("Ebb"));

        menuClick(main, "Ebb", R.id.btn_delete);
        clickOk(lastDialog());
        assertFalse(renamed.exists());
        assertEquals(0, queryCount(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA + "=?", renamed.getAbsolutePath()));
        assertFalse(AppHost.visibleTexts(main).contains("Ebb"));
    }

    /** Rename refuses an empty name and a name taken in the folder; delete refuses the playing song. */
    @Test
    public void renameAndDeleteRefusals() throws IOException {
        MainActivity main = startMusicCopy();
        File song = new File(media, "Morning Call.wav");
        menuClick(main, "Morning Call", R.id.btn_rename);
        enterText(lastDialog(), "  ");
        assertEquals(main.getString(R.string.msg_song_title_empty), ShadowToast.getTextOfLatestToast());
        menuClick(main, "Morning Call", R.id.btn_rename);
        enterText(lastDialog(), "Morning Call");
        assertEquals(main.getString(R.string.msg_file_name_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(song.exists());

        tapRow(main, "Morning Call");
        menuClick(main, "Morning Call", R.id.btn_delete);
        assertEquals(main.getString(R.string.msg_delete_playing_song), ShadowToast.getTextOfLatestToast());
        assertTrue(song.exists());
    }

    /** Cut opens the ringtone editor on the song, which saves the chosen span as a new ringtone file. */
    @Test
    public void cutSavesTheChosenSpanAsANewRingtone() throws IOException {
        MainActivity main = startMusicCopy();
        menuClick(main, "Low Tide", R.id.btn_cut);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
        RingdroidEditActivity editor = AppHost.startActivity(RingdroidEditActivity.class, edit).get();
        ((EditText) editor.findViewById(RingdroidEditActivity.START_ID)).setText("0.25");
        ((EditText) editor.findViewById(RingdroidEditActivity.END_ID)).setText("0.75");
        editor.findViewById(RingdroidEditActivity.SAVE_ID).performClick();

        File cut = new File(media, "Aurora Lane/Harbor Songs/Low Tide_cut1.wav");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // The store reads the new file's length from its headers.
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
        File song = new File(media, "Morning Call.wav");
        Intent edit = new Intent(Intent.ACTION_EDIT).putExtra("file_name", song.getAbsolutePath());
        RingdroidEditActivity editor = AppHost.startActivity(RingdroidEditActivity.class, edit).get();
        String[][] spans = {{"0.5", "0.5"}, {"0.8", "0.2"}, {"0", "9"}, {"", ""}};
        for (String[] span : spans) {
            ((EditText) editor.findViewById(RingdroidEditActivity.START_ID)).setText(span[0]);
            ((EditText) editor.findViewById(RingdroidEditActivity.END_ID)).setText(span[1]);
            editor.findViewById(RingdroidEditActivity.SAVE_ID).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Choose a start before the end"));
        }
        assertFalse(editor.isFinishing());
        assertEquals(1, song.getParentFile().list((dir, name) -> name.startsWith("Morning Call")).length);
    }

    // ---- helpers

    /** The music home over a copy of the sample media, which the menu changes. */
    private MainActivity startMusicCopy() throws IOException {
        media = copyMedia(temp);
        prefs().edit().putInt("pref_playing_type", 1).apply();
        return AppHost.start(media).get();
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

    static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows title: the nearest view above the text that holds the view id. */
    static View row(Activity activity, String title, int id) {
        View row = findText(activity.getWindow().getDecorView(), title);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the song's row, which plays it. */
    private static void tapRow(Activity activity, String title) {
        row(activity, title, R.id.item_song).findViewById(R.id.item_song).performClick();
        AppHost.idle(500);
    }

    /** Opens the song menu of the row showing title and taps one of its buttons. */
    private static void menuClick(Activity activity, String title, int button) {
        row(activity, title, R.id.more_action).findViewById(R.id.more_action).performClick();
        AppHost.idle(100);
        click(button);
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

    /** Types text into the dialog's text field and taps OK. */
    static void enterText(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        clickOk(dialog);
    }

    private static void setWriteSettings(Context context, int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    static int queryCount(Uri uri, String selection, String arg) {
        try (Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, new String[]{arg}, null)) {
            return cursor.getCount();
        }
    }

    private static Uri songUri(String title) {
        try (Cursor cursor = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                        MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null)) {
            cursor.moveToFirst();
            return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
        }
    }
}
