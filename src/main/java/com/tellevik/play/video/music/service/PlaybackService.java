/*
 * Screens send named actions to onStartCommand, which turns them into play, pause, next, previous,
 * shuffle, stop or timer steps. Every song change goes through prepareCurrentSong, which drops
 * missing files, resets the player and prepares asynchronously. onPrepared then starts playback
 * through startPlayer or only reports the loaded song, and onCompletion picks the next index. The
 * queue, index, shuffle order and play flags live in PlaybackQueue's static fields, shared with
 * the screens and the widget. The notification is in the foreground while playing, detached when
 * paused and removed on stop.
 */
package com.tellevik.play.video.music.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.activity.SplashActivity;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.receiver.MusicWidgetProvider;
import com.tellevik.play.video.music.util.AppLog;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.visualizer.VisualizerManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the songs of PlaybackQueue with one MediaPlayer. It is started with the actions that
 * PlaybackController and the screens send, and bound by MainActivity. Changes are reported to
 * MainActivity.messageHandler: 11 song changed (obj null, or the Song dropped because its file is
 * gone), 12 play state changed, 13 stopped, 14 long[] {position, duration} about once a second
 * while playing, 15 history changed.
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Channel and id of the one playback notification, reused by every update.
     */
    private static final String CHANNEL_ID = "music_playback";
    private static final int NOTIFICATION_ID = 1;

    public static boolean isRunning = false;
    /**
     * True from prepareAsync until onPrepared, a failure or a stop.
     */
    public static boolean isPreparing = false;
    /**
     * True from onPrepared until the next reset, failure or stop; calls that need a prepared
     * player check it.
     */
    public static boolean isPlayerReady = false;
    /**
     * Takes the screens' messages: 7 seek to the seek bar percentage in arg1, 8 the user started
     * dragging the seek bar, 9 the screen is back and wants the state again, 10 the repeat-one flag
     * in obj. Set in onCreate and kept afterwards, so the screens can always send to it.
     */
    public static PlayerHandler handler;

    /**
     * Hands this instance to MainActivity when it binds.
     */
    private final IBinder binder = new PlaybackBinder();
    private MediaPlayer mediaPlayer;
    private SharedPreferences preferences;
    /**
     * The song loaded in the player, or null when none is loaded.
     */
    private Song preparedSong = null;
    /**
     * Asks onPrepared to start playback. It is set by prepareCurrentSong(true), or by play() while
     * the song is still preparing, and cleared once playback starts or stops.
     */
    private boolean playWhenReady = false;
    /**
     * Becomes true the first time the loaded song starts, when it goes into the history.
     */
    private boolean songStarted = false;
    /**
     * Set by message 8 and cleared by message 7; in between no progress is sent, so the screen's
     * seek bar is not moved while the user drags it.
     */
    private boolean isSeeking = false;
    /**
     * True after startForeground. refreshNotification posts an update only while it is set, so
     * nothing reappears after a stop.
     */
    private boolean notificationShown = false;
    /**
     * The queue (type, list id, folder and first song) that queueOrder was last built for.
     */
    private String orderSource = null;

    /**
     * Sends the progress at once, then every 1000 ms while playing; it is removed before each
     * restart, so only one copy runs.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            sendProgress();
            if (PlaybackQueue.isPlaying) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable sleepTimer = new Runnable() {
        @Override
        public void run() {
            // The stored minutes are reset to 0 before stopping, so the timer reads as off
            // afterwards.
            preferences.edit().putInt("pref_music_timer_minutes", 0).apply();
            stopPlayback();
        }
    };

    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public static class PlayerHandler extends Handler {
        /**
         * The handler is static and outlives the service, so it holds the service weakly.
         */
        WeakReference<PlaybackService> serviceRef;

        PlayerHandler(PlaybackService service) {
            // Messages run on the main thread, the same thread as the player's callbacks.
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PlaybackService service = serviceRef.get();
            // Messages reaching a service that has already been destroyed are dropped.
            if (service == null || service.mediaPlayer == null) {
                return;
            }
            switch (msg.what) {
                case 7:
                    // arg1 is a percentage of the song's length.
                    service.seekToPercentage(msg.arg1);
                    break;
                case 8:
                    service.isSeeking = true;
                    break;
                case 9:
                    // Resends the song, the play state and the progress to a screen that came
                    // back.
                    service.sendToActivity(11, null);
                    service.sendToActivity(12, null);
                    service.sendProgress();
                    break;
                case 10:
                    // Before prepare the flag is not applied here; onPrepared reads
                    // PlaybackQueue.repeatOne once the song is ready.
                    if (isPlayerReady) {
                        service.mediaPlayer.setLooping((Boolean) msg.obj);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // The static handler is replaced on each creation, so messages reach the newest service.
        handler = new PlayerHandler(this);
        preferences = IntentHelper.getPreferences(this);

        // Notification channels exist from API 26, and the channel must exist before the first
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        mediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Without the record-audio grant the visualizer waits for action_enable_visualizer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            VisualizerManager.getInstance().enable(mediaPlayer.getAudioSessionId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an intent with no action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "action_init_player":
                // Loads the current song without playing it, unless something is playing already.
                if (!PlaybackQueue.isPlaying) {
                    prepareCurrentSong(false);
                }
                break;
            case "action_play":
                play();
                break;
            case "action_play_shuffle":
                // Without a list id extra, the current queue's list id is kept.
                playShuffle(intent.getLongExtra("song_list_id", PlaybackQueue.queueListId),
                        intent.getStringExtra("path_folder"));
                break;
            case "action_pause":
                pause();
                break;
            case "action_next":
                // -1 means there is no next song, so the current one stays loaded.
                int next = getNextIndex();
                if (next != -1) {
                    PlaybackQueue.currentIndex = next;
                    prepareCurrentSong(true);
                }
                break;
            case "action_previous":
                int previous = getPreviousIndex();
                if (previous != -1) {
                    PlaybackQueue.currentIndex = previous;
                    prepareCurrentSong(true);
                }
                break;
            case "action_stop":
                stopPlayback();
                break;
            case "action_time_countdown":
                startTimeCountdown();
                break;
            case "action_enable_visualizer":
                VisualizerManager.getInstance().enable(mediaPlayer.getAudioSessionId());
                break;
        }
        // Not sticky: the system does not recreate a killed service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static flags are cleared so the screens and the widget do not show a player that is
        // gone.
        isRunning = false;
        isPreparing = false;
        isPlayerReady = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        // The handler outlives the service, so its pending runnables are removed here.
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacks(sleepTimer);
        VisualizerManager.getInstance().release();
        mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }

    /**
     * Position of the loaded song in milliseconds, 0 while none is ready.
     */
    public int getCurrentPosition() {
        // Returns 0 while preparing, and after a failure or a stop.
        if (mediaPlayer == null || !isPlayerReady) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * The player's audio session, which the system's equalizer panel works on.
     */
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    /**
     * Redraws the notification, when one is shown, and the widget, for example after the album
     * art changed.
     */
    public void refreshNotification() {
        if (notificationShown) {
            Notification notification = buildNotification();
            if (notification != null) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
            }
        }
        // The widget is redrawn even when no notification is shown.
        MusicWidgetProvider.updateWidgets(this);
    }

    // ================================================================================================================
    // Playback
    // ================================================================================================================
    private void play() {
        // Started from the widget after the app was closed: load the saved queue first.
        if (PlaybackQueue.songs.isEmpty()) {
            MediaQueries.restorePlaybackState(this);
        }
        if (PlaybackQueue.songs.isEmpty()) {
            return;
        }
        // An index left out of range falls back to the first song.
        if (PlaybackQueue.currentIndex < 0 || PlaybackQueue.currentIndex >= PlaybackQueue.songs.size()) {
            PlaybackQueue.currentIndex = 0;
        }
        // The loaded song resumes; any other current song is loaded first.
        if (preparedSong != null && PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId() == preparedSong.getId()) {
            // A song still preparing starts once it is ready; a song already prepared starts at
            // once.
            if (isPreparing) {
                playWhenReady = true;
            } else if (isPlayerReady) {
                startPlayer();
            }
        } else {
            prepareCurrentSong(true);
        }
    }

    /**
     * Starts the shuffled queue at the first slot of its order. An empty order (a new list, or the
     * same list played through) is built afresh first.
     */
    private void playShuffle(long listId, String pathFolder) {
        // The list id is always replaced, but the folder only when one is given.
        PlaybackQueue.queueListId = listId;
        if (pathFolder != null) {
            PlaybackQueue.queuePathFolder = pathFolder;
        }
        if (PlaybackQueue.songs.isEmpty()) {
            return;
        }
        // A skip of -1 excludes no index.
        int index = takeFromOrder(-1);
        if (index == -1) {
            // The current index is cleared before the new order is built.
            PlaybackQueue.currentIndex = -1;
            PlaybackQueue.shuffleQueue();
            index = takeFromOrder(-1);
        }
        // A result that is still -1 means the new order has no valid index either.
        if (index == -1) {
            return;
        }
        // Recording the source here keeps prepareCurrentSong from building another order and
        // losing the one just taken from.
        orderSource = getQueueSource();
        PlaybackQueue.currentIndex = index;
        prepareCurrentSong(true);
    }

    /**
     * Loads the song at PlaybackQueue.currentIndex. Songs whose file is gone are dropped from the
     * queue on the way, and the screens are told to drop them from their lists.
     */
    private void prepareCurrentSong(boolean play) {
        Song song;
        // Each pass either finds an existing file or drops the song, and removing a song shifts
        // the next one into the same index. With [A (file gone), B] at index 0, A is dropped and B
        // is loaded at index 0; an emptied queue stops the service.
        while (true) {
            if (PlaybackQueue.songs.isEmpty()) {
                PlaybackQueue.currentIndex = -1;
                stopPlayback();
                return;
            }
            if (PlaybackQueue.currentIndex < 0 || PlaybackQueue.currentIndex >= PlaybackQueue.songs.size()) {
                PlaybackQueue.currentIndex = 0;
            }
            song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
            if (new File(song.getPath()).exists()) {
                break;
            }
            removeCurrentSong();
            sendToActivity(11, song);
        }

        // A new queue (another list, or another first song) gets a new shuffle order.
        String source = getQueueSource();
        if (!source.equals(orderSource)) {
            orderSource = source;
            PlaybackQueue.shuffleQueue();
        }
        // The loaded song leaves the remaining order, so shuffle does not pick it again in this
        // round.
        PlaybackQueue.queueOrder.remove(Integer.valueOf(PlaybackQueue.currentIndex));
        PlaybackQueue.playingSongId = song.getId();

        handler.removeCallbacks(progressUpdater);
        playWhenReady = play;
        preparedSong = song;
        songStarted = false;
        isPlayerReady = false;
        // A song loaded without playing marks the queue paused at once; the playing flags are set
        // only in startPlayer.
        if (!play) {
            PlaybackQueue.isPlaying = false;
            PlaybackQueue.paused = true;
        }
        try {
            // reset returns a used player to idle, which setDataSource requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.getPath());
            // Set only after setDataSource succeeded, so a throw leaves it false.
            isPreparing = true;
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            AppLog.error(e.toString());
            onPlayerFailed();
        }
        // The screens are told about the song even when loading failed; onPlayerFailed has already
        // reported the stopped state.
        sendToActivity(11, null);
        refreshNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPreparing = false;
        isPlayerReady = true;
        // With looping on, the player restarts the song by itself.
        mp.setLooping(PlaybackQueue.repeatOne);
        if (playWhenReady) {
            startPlayer();
        } else {
            sendToActivity(12, null);
            // A song loaded without playing still reports its state and position, and updates the
            // notification.
            sendProgress();
            refreshNotification();
        }
    }

    private void startPlayer() {
        mediaPlayer.start();
        playWhenReady = false;
        PlaybackQueue.isPlaying = true;
        PlaybackQueue.paused = false;
        PlaybackQueue.isStopped = false;
        // The history and the saved queue are updated once per load, not on each resume after a
        // pause.
        if (!songStarted) {
            songStarted = true;
            addToHistory(preparedSong);
            PlaybackController.saveQueue(this);
        }
        Notification notification = buildNotification();
        if (notification != null) {
            // startForeground runs on every start, including after a pause that left the
            // foreground; with no current song nothing is posted.
            startForeground(NOTIFICATION_ID, notification);
            notificationShown = true;
        }
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
        sendToActivity(12, null);
        MusicWidgetProvider.updateWidgets(this);
    }

    private void pause() {
        if (isPlayerReady && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playWhenReady = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        handler.removeCallbacks(progressUpdater);
        // The paused notification stays and can be swiped away.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        refreshNotification();
        sendToActivity(12, null);
        // The queue is saved on every pause.
        PlaybackController.saveQueue(this);
    }

    private void stopPlayback() {
        handler.removeCallbacks(progressUpdater);
        // reset drops the loaded song, so the next play loads it again.
        mediaPlayer.reset();
        isPreparing = false;
        isPlayerReady = false;
        preparedSong = null;
        playWhenReady = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        PlaybackQueue.isStopped = true;
        // Unlike pause, a stop removes the notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        notificationShown = false;
        sendToActivity(13, null);
        MusicWidgetProvider.updateWidgets(this);
        PlaybackController.saveQueue(this);
        // stopSelf ends the started state; while MainActivity stays bound, the service is not
        // destroyed.
        stopSelf();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (PlaybackQueue.repeatOne) {
            // Repeat-one replays without reloading and without a new history entry.
            mp.seekTo(0);
            mp.start();
            return;
        }
        int next = getNextIndex();
        if (next != -1) {
            PlaybackQueue.currentIndex = next;
            prepareCurrentSong(true);
            return;
        }
        // The end of the queue: the last song stays loaded and plays again from the start when
        // play is pressed.
        songStarted = false;
        // Clearing songStarted makes the replay count in the history again.
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        handler.removeCallbacks(progressUpdater);
        // As with pause, the notification stays but the service leaves the foreground.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        refreshNotification();
        sendToActivity(12, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.error("MediaPlayer error " + what + ", " + extra);
        onPlayerFailed();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stopPlayback, a failure keeps the notification and the service running; only the play
     * state is reported.
     */
    private void onPlayerFailed() {
        isPreparing = false;
        isPlayerReady = false;
        preparedSong = null;
        playWhenReady = false;
        PlaybackQueue.isPlaying = false;
        PlaybackQueue.paused = true;
        handler.removeCallbacks(progressUpdater);
        sendToActivity(12, null);
    }

    /**
     * The song after the current one: the next slot of queueOrder while shuffle is on, else the
     * next index. At the end, repeat all starts over (a new shuffle order) and no repeat gives -1.
     */
    private int getNextIndex() {
        // With shuffle off, 5 songs and index 4, repeat all gives 0 and no repeat gives -1.
        int size = PlaybackQueue.songs.size();
        if (size == 0) {
            return -1;
        }
        if (PlaybackQueue.shuffle) {
            // The current index is skipped, so shuffle never picks the song that just played.
            int index = takeFromOrder(PlaybackQueue.currentIndex);
            if (index == -1 && PlaybackQueue.repeatAll) {
                PlaybackQueue.shuffleQueue();
                index = takeFromOrder(PlaybackQueue.currentIndex);
                // A single song repeats itself.
                if (index == -1) {
                    index = Math.max(PlaybackQueue.currentIndex, 0);
                }
            }
            return index;
        }
        if (PlaybackQueue.currentIndex + 1 < size) {
            return PlaybackQueue.currentIndex + 1;
        }
        return PlaybackQueue.repeatAll ? 0 : -1;
    }

    /**
     * The song before the current one. At the start, repeat all goes to the last song and no repeat
     * plays the first song again.
     */
    private int getPreviousIndex() {
        int size = PlaybackQueue.songs.size();
        if (size == 0) {
            return -1;
        }
        // An index past the end, left after removals, goes to the last song.
        if (PlaybackQueue.currentIndex >= size) {
            return size - 1;
        }
        if (PlaybackQueue.currentIndex > 0) {
            return PlaybackQueue.currentIndex - 1;
        }
        // Going back never uses the shuffle order; it always steps by index.
        return PlaybackQueue.repeatAll ? size - 1 : 0;
    }

    /**
     * Removes and returns the first slot of queueOrder that is a valid index other than skip, or -1
     * when none is left.
     */
    private int takeFromOrder(int skip) {
        while (!PlaybackQueue.queueOrder.isEmpty()) {
            // Slots are removed as they are read, so stale or skipped ones are gone for good. With
            // 5 songs, order [7, 2, 4] and skip 2, both 7 and 2 are dropped and 4 is returned.
            int index = PlaybackQueue.queueOrder.remove(0);
            if (index >= 0 && index < PlaybackQueue.songs.size() && index != skip) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Drops the current song from the queue; the order's later indexes move down with it.
     */
    private void removeCurrentSong() {
        PlaybackQueue.removeSong(PlaybackQueue.currentIndex);
        // The shortened queue is saved at once.
        PlaybackController.saveQueue(this);
    }

    private String getQueueSource() {
        // Joins type, list id, folder and first song id with colons; a change in any of them
        // counts as a new queue.
        return PlaybackQueue.queueSongType + ":" + PlaybackQueue.queueListId + ":" + PlaybackQueue.queuePathFolder
                + ":" + (PlaybackQueue.songs.isEmpty() ? 0 : PlaybackQueue.songs.get(0).getId());
    }

    private void seekToPercentage(int percentage) {
        if (isPlayerReady) {
            // IntentHelper.progressToMillis turns the percentage into a position in this song.
            mediaPlayer.seekTo(IntentHelper.progressToMillis(percentage, mediaPlayer.getDuration()));
        }
        // isSeeking is cleared even when nothing is loaded, so progress updates resume.
        isSeeking = false;
        sendProgress();
    }

    private void startTimeCountdown() {
        // Each action replaces any running timer, and 0 minutes only cancels it.
        handler.removeCallbacks(sleepTimer);
        int minutes = preferences.getInt("pref_music_timer_minutes", 0);
        if (minutes > 0) {
            // The long multiplier avoids int overflow; 90 minutes gives 5,400,000 ms.
            handler.postDelayed(sleepTimer, minutes * 60000L);
        }
    }

    /**
     * Puts the song's id at the front of the history (ids with trailing commas, such as "30,12,7,"),
     * drops its older entry and keeps at most the number of songs set in Settings. Playing a song
     * also makes music the screen shown on the next start.
     */
    private void addToHistory(Song song) {
        // With a limit of 3, a history of "12,30,7,9," and song 30 playing, the result is
        // "30,12,7,": the old 30 entry is skipped and 9 falls off.
        int maxSongs = preferences.getInt("pref_num_of_song_history", 50);
        String songId = String.valueOf(song.getId());
        StringBuilder history = new StringBuilder(songId).append(',');
        // count starts at 1 for the current song, so even a limit of 0 or 1 keeps that one song.
        int count = 1;
        for (String id : preferences.getString("pref_list_history", "").split(",")) {
            if (count >= maxSongs) {
                break;
            }
            // Empty pieces from a missing history or the trailing comma are skipped.
            if (!id.isEmpty() && !id.equals(songId)) {
                history.append(id).append(',');
                count++;
            }
        }
        preferences.edit()
                .putString("pref_list_history", history.toString())
                .putInt("pref_playing_type", 1)
                .apply();
        sendToActivity(15, null);
    }

    private void sendProgress() {
        // No progress is sent while a song is preparing or while the seek bar is being dragged.
        if (isPlayerReady && !isSeeking) {
            sendToActivity(14, new long[]{mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration()});
        }
    }

    private void sendToActivity(int what, Object obj) {
        // Without MainActivity's handler, the messages are dropped.
        if (MainActivity.messageHandler != null) {
            MainActivity.messageHandler.obtainMessage(what, obj).sendToTarget();
        }
    }

    // ================================================================================================================
    // Notification
    // ================================================================================================================
    private Notification buildNotification() {
        // With no current song there is no notification, and callers skip posting.
        if (PlaybackQueue.currentIndex < 0 || PlaybackQueue.currentIndex >= PlaybackQueue.songs.size()) {
            return null;
        }
        Song song = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);

        Intent openIntent = new Intent(this, SplashActivity.class);
        openIntent.setAction(MainActivity.EXPANDED_PANEL_ACTION);
        // Opens the app fresh in a new task, with MainActivity.EXPANDED_PANEL_ACTION as its
        // action.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Android 12 and later require a mutability flag on every PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        boolean playing = PlaybackQueue.isPlaying;
        // The notification is ongoing only while playing, so a paused one can be swiped away; the
        // play/pause button sends the action opposite to the current state.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setLargeIcon(MediaQueries.getAlbumArt(this, song.getAlbumId()))
                .setContentTitle(song.getTitle())
                .setContentText(song.getArtist())
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.playback_previous),
                        getActionIntent(this, "action_previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.playback_pause : R.string.playback_play),
                        getActionIntent(this, playing ? "action_pause" : "action_play"))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.playback_next),
                        getActionIntent(this, "action_next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.playback_close),
                        getActionIntent(this, "action_stop"))
                .build();
    }

    /**
     * A PendingIntent that sends the action to this service; the notification and the widget use
     * it for their buttons.
     */
    public static PendingIntent getActionIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        // The request code 0 is shared, but PendingIntents with different actions stay separate,
        // so each button keeps its own action.
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
