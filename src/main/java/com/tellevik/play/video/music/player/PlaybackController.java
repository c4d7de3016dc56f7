/*
 * Sends playback commands to PlaybackService. Each method builds an explicit intent with an action
 * string, and sometimes extras, and passes it to startService; the service does the actual work.
 * saveQueue instead copies the static queue fields of PlaybackQueue into the app's preferences so
 * the queue can be restored later.
 */
package com.tellevik.play.video.music.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.PlaybackQueue;

public class PlaybackController {
    
    /**
     * Play playback service
     */
    public static void play(Context context) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play");
        context.startService(i);
    }
    
    /**
     * Shares its action with playShuffleFrom; the only difference is that playShuffleFrom also
     * puts the folder path extra.
     */
    public static void playShuffle(Context context, long listId)
    {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", listId);
        context.startService(i);
    }
    
    public static void playShuffleFrom(Context context, long listId, String path) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_play_shuffle");
        i.putExtra("song_list_id", listId);
        // The folder path travels as the path_folder extra next to the list id.
        i.putExtra("path_folder", path);
        context.startService(i);
    }
    
    /**
     * Pause playback service
     */
    public static void pause(Context context) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_pause");
        context.startService(i);
    }
    
    /**
     * Skip to next item
     */
    public static void next(Context context) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_next");
        context.startService(i);
    }
    
    /**
     * Skip to previous item
     */
    public static void previous(Context context) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_previous");
        context.startService(i);
    }
    
    /**
     * Stop playback service
     */
    public static void stop(Context context) {
        final Intent i = new Intent(context, PlaybackService.class);
        i.setAction("action_stop");
        context.startService(i);
    }
    
    public static void startTimeCountdown(Context context)
    {
        final Intent i = new Intent(context, PlaybackService.class);
        // Only sends the countdown action; any timer length has to come from elsewhere, since no
        // extra is put.
        i.setAction("action_time_countdown");
        context.startService(i);
    }
    
    /**
     * Writes the queue's source and current song under the keys that
     * MediaQueries.restorePlaybackState reads back on the next start.
     */
    public static void saveQueue(Context context) {
        // A null context returns without writing anything, so the previously saved queue stays.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = IntentHelper.getPreferences(context).edit();
        editor.putLong("song_list_id", PlaybackQueue.queueListId);
        editor.putInt("song_type", PlaybackQueue.queueSongType);
        // A restored queue has no folder in memory, so a null folder leaves the saved one in place.
        if (PlaybackQueue.queuePathFolder != null) {
            editor.putString("path_folder", PlaybackQueue.queuePathFolder);
        }
        // Both the queue index and the playing song's id are stored, under song_pos and song_id.
        editor.putInt("song_pos", PlaybackQueue.currentIndex);
        editor.putLong("song_id", PlaybackQueue.playingSongId);
        editor.apply();
    }
}
