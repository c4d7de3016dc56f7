/*
 * Tests of the music player's queue rules, driven through PlaybackController and the list menus.
 * They cover next and previous at both ends of the queue with and without repeat, how play next
 * and add to queue change the shuffle order of indices still to play, saving and restoring the
 * queue across a reset of static state, and dropping a song whose file has been deleted.
 * awaitPlaying runs the app until the named song is current and playing.
 */
package com.tellevik.play.video.music;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playback rules the music player rests on: next/previous at the ends of the queue, the shuffle
 * order and the saved queue. The queue of all songs is, A-Z: Low Tide, Mile Marker,
 * Morning Call, Polar Night, Side Street.
 */
public class PlaybackRulesTest extends AppTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void nextAndPreviousAtBothEndsOfTheQueue() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        PlaybackController.previous(main);
        // Without repeat, previous at index 0 stays on the first song.
        awaitPlaying("Low Tide");
        assertEquals(0, PlaybackQueue.currentIndex);

        PlaybackQueue.repeatAll = true;
        PlaybackController.previous(main);
        // With repeat all, previous at index 0 wraps to the last song, and next at the end wraps
        // to the first.
        awaitPlaying("Side Street");
        PlaybackController.next(main);
        awaitPlaying("Low Tide");
        PlaybackController.previous(main);
        awaitPlaying("Side Street");

        // No repeat: next at the end does nothing, and the last song stays loaded when it ends.
        PlaybackQueue.repeatAll = false;
        PlaybackController.next(main);
        AppHost.idle(100);
        assertEquals("Side Street", currentTitle());
        // The samples are short, so Side Street ends within the wait. Without repeat it stays
        // current at index 4, not stopped, and play starts it again.
        assertTrue(AppHost.runUntil(() -> !PlaybackQueue.isPlaying, 3000));
        assertEquals(4, PlaybackQueue.currentIndex);
        assertFalse(PlaybackQueue.isStopped);
        PlaybackController.play(main);
        awaitPlaying("Side Street");

        // Repeat one only replays on completion; next still moves on.
        PlaybackQueue.repeatAll = true;
        PlaybackQueue.repeatOne = true;
        PlaybackController.next(main);
        awaitPlaying("Low Tide");
    }

    @Test
    public void shuffleOrderTakesPlayNextFirstAndAddToQueueLast() {
        // Shuffle is stored before the start, so the app starts with it on.
        prefs().edit().putBoolean("pref_shuffle", true).apply();
        MainActivity main = startMusic();
        tap(main, "Artists");
        tap(main, "Aurora Lane");
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        PlaybackController.pause(main);
        // The queue is the artist's two songs, A-Z: Low Tide (index 0) and Polar Night (index 1).
        // The order holds the indices still to play, here [1].
        assertEquals(Arrays.asList(1), PlaybackQueue.queueOrder);
        main.onBackPressed();
        AppHost.idle(200);
        tap(main, "Songs");

        menu(main, "Mile Marker", R.id.btn_play_next);
        menu(main, "Morning Call", R.id.btn_add_to_queue);
        // Play next puts Mile Marker right after the current song, pushing Polar Night to index 2,
        // and add to queue appends Morning Call at index 3.
        assertEquals(Arrays.asList("Low Tide", "Mile Marker", "Polar Night", "Morning Call"), queueTitles());
        // The play-next entry comes first in the order, the earlier entry is shifted to 2, and the
        // added song is last.
        assertEquals(Arrays.asList(1, 2, 3), PlaybackQueue.queueOrder);

        PlaybackController.next(main);
        awaitPlaying("Mile Marker");
        PlaybackController.next(main);
        awaitPlaying("Polar Night");
        // Play next on a song before the current one: its entry goes, the ones above move down.
        PlaybackController.pause(main);
        menu(main, "Mile Marker", R.id.btn_play_next);
        // Mile Marker sat at index 1 and Polar Night, the current song, at 2. Mile Marker is moved
        // to just after the current song, the current song drops to index 1, and the order becomes
        // [2, 3].
        assertEquals(Arrays.asList("Low Tide", "Polar Night", "Mile Marker", "Morning Call"), queueTitles());
        assertEquals(Arrays.asList(2, 3), PlaybackQueue.queueOrder);
        PlaybackController.next(main);
        awaitPlaying("Mile Marker");
        PlaybackController.next(main);
        awaitPlaying("Morning Call");
        // The order is used up: no repeat stays, repeat all draws a new order without the current song.
        PlaybackController.next(main);
        AppHost.idle(100);
        assertEquals("Morning Call", currentTitle());
        PlaybackQueue.repeatAll = true;
        PlaybackController.next(main);
        AppHost.idle(100);
        assertNotEquals("Morning Call", currentTitle());
        // The queue holds four songs. A new order of the three besides the current one is drawn,
        // and this next has already taken one of them, so two are left.
        assertEquals(2, PlaybackQueue.queueOrder.size());
    }

    @Test
    public void queueIsSavedAndRestored() {
        MainActivity main = startMusic();
        tap(main, "Artists");
        tap(main, "Kestrel");
        tap(main, "Side Street");
        awaitPlaying("Side Street");
        PlaybackController.pause(main);
        AppHost.idle(100);
        // Kept so the check after the restore can compare the queue's list id with the value
        // before it.
        long artistId = PlaybackQueue.queueListId;

        // A new process reads the saved queue back.
        resetProcessState();
        assertTrue(MediaQueries.restorePlaybackState(main));
        assertEquals(Arrays.asList("Mile Marker", "Side Street"), queueTitles());
        assertEquals("Side Street", currentTitle());
        assertEquals(artistId, PlaybackQueue.queueListId);
        // The queue type read back is the one that playing from an artist page set.
        assertEquals(4, PlaybackQueue.queueSongType);
    }

    @Test
    public void aSongWhoseFileIsGoneIsDroppedFromQueueAndList() throws Exception {
        File media = temporaryFolder.newFolder("media");
        for (String song : new String[]{"Aurora Lane/Harbor Songs/Low Tide.wav", "Kestrel/Open Road/Mile Marker.wav", "Morning Call.wav"}) {
            // The three files are copied flat into the folder, so the queue, A-Z, is Low Tide,
            // Mile Marker, Morning Call.
            Files.copy(new File(MEDIA, song).toPath(), new File(media, new File(song).getName()).toPath());
        }
        prefs().edit().putInt("pref_playing_type", 1).apply();
        MainActivity main = AppHost.start(media).get();
        tap(main, "Low Tide");
        awaitPlaying("Low Tide");
        // The file is deleted while its song is still in the queue and in the store.
        assertTrue(new File(media, "Mile Marker.wav").delete());
        PlaybackController.next(main);
        awaitPlaying("Morning Call");
        assertEquals(Arrays.asList("Low Tide", "Morning Call"), queueTitles());
        // With Mile Marker dropped, Morning Call is at index 1, and the stored position matches
        // that index.
        assertEquals(1, prefs().getInt("song_pos", -1));
        assertFalse(AppHost.visibleTexts(main).contains("Mile Marker"));
    }
}
