package com.tellevik.play.video.music;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.Predicate;

/**
 * Base of the app's tests: a fresh process's static state, and the start as the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final File MEDIA = new File("stubs/media");

    @Before
    public void resetProcessState() {
        PlaybackQueue.songs.clear();
        PlaybackQueue.queueOrder.clear();
        PlaybackQueue.currentIndex = -1;
        PlaybackQueue.playingSongId = -1;
        PlaybackQueue.queueListId = 0;
        PlaybackQueue.queueSongType = 0;
        PlaybackQueue.queuePathFolder = null;
        PlaybackQueue.shuffle = false;
        PlaybackQueue.repeatAll = false;
        PlaybackQueue.repeatOne = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        PlaybackQueue.isStopped = true;
        PlaybackQueue.restored = false;
        PlaybackQueue.useBuiltInEqualizer = false;
        Song.sortBy = 0;
        Song.sortOrder = 0;
        MediaQueries.artistAlbumIds.clear();
        MainActivity.messageHandler = null;
        MainActivity.isActivityAlive = false;
        PlaybackService.isRunning = false;
        PlaybackService.isPreparing = false;
        PlaybackService.isPlayerReady = false;
        PlaybackService.handler = null;
    }

    /** The first view under root, in view order, that match takes. */
    protected static View findView(View root, Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findView(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static SharedPreferences prefs() {
        return IntentHelper.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app on the music home (pref_playing_type 1) with the sample media. */
    protected static MainActivity startMusic() {
        prefs().edit().putInt("pref_playing_type", 1).apply();
        return AppHost.start(MEDIA).get();
    }

    /** Starts the app on the video home with the sample media. */
    protected static MainActivity startVideo() {
        return AppHost.start(MEDIA).get();
    }
}
