package com.tellevik.play.video.music.util;

import com.tellevik.play.video.music.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shared static queue state. The screens fill it and PlaybackService plays from it, so every
 * value has one field only.
 */
public class PlaybackQueue {
    /**
     * The songs of the queue. Screens keep this same list object (the queue page shows it), so it is
     * only changed in place.
     */
    public static final List<Song> songs = new ArrayList<>();

    /**
     * Index of the current song in songs, or -1 when none is chosen yet.
     */
    public static int currentIndex = -1;

    public static long playingSongId = -1;

    /**
     * Indexes into songs still to be played while shuffle is on; next takes the first one. Play next
     * puts its slot first, add to queue appends it.
     */
    public static final List<Integer> queueOrder = new ArrayList<>();

    /**
     * Where the queue came from: the list id, the song type (the MusicListFragment list types) and,
     * for type 8, the folder path. saveQueue stores them for MediaQueries.restorePlaybackState.
     */
    public static long queueListId = 0;
    public static int queueSongType = 0;
    public static String queuePathFolder = null;

    public static boolean shuffle = false;
    public static boolean repeatAll = false;
    /**
     * Only set together with repeatAll.
     */
    public static boolean repeatOne = false;

    public static boolean isPlaying = false;
    public static boolean paused = true;
    /**
     * True until a song starts and again after playback is stopped.
     */
    public static boolean isStopped = true;

    /**
     * Set when MediaQueries.restorePlaybackState has filled the queue from the saved state.
     */
    public static boolean restored = false;

    public static boolean useBuiltInEqualizer = false;

    /**
     * Takes the song at index out of songs and its entry out of queueOrder. The entries above it
     * move down by one, so the order still points at the same songs.
     */
    public static void removeSong(int index) {
        songs.remove(index);
        for (int i = queueOrder.size() - 1; i >= 0; i--) {
            int order = queueOrder.get(i);
            if (order == index) {
                queueOrder.remove(i);
            } else if (order > index) {
                queueOrder.set(i, order - 1);
            }
        }
    }

    /**
     * Rebuilds queueOrder: every index but the current one in random order while shuffle is on,
     * and an empty order while it is off.
     */
    public static void shuffleQueue() {
        queueOrder.clear();
        if (shuffle) {
            for (int i = 0; i < songs.size(); i++) {
                if (i != currentIndex) {
                    queueOrder.add(i);
                }
            }
            Collections.shuffle(queueOrder);
        }
    }
}
