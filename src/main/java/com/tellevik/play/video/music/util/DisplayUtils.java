package com.tellevik.play.video.music.util;

import android.content.Context;

/**
 * The video player's saved playback speed and pitch, both 1.0 until the user changes them.
 */
public class DisplayUtils {

    private static final String KEY_SPEED = "pref_playback_speed";
    private static final String KEY_PITCH = "pref_playback_pitch";

    public static float getPlaybackSpeed(Context context) {
        return IntentHelper.getPreferences(context).getFloat(KEY_SPEED, 1f);
    }

    public static void savePlaybackSpeed(Context context, float speed) {
        IntentHelper.getPreferences(context).edit().putFloat(KEY_SPEED, speed).apply();
    }

    public static float getPitch(Context context) {
        return IntentHelper.getPreferences(context).getFloat(KEY_PITCH, 1f);
    }

    public static void setPitch(Context context, float pitch) {
        IntentHelper.getPreferences(context).edit().putFloat(KEY_PITCH, pitch).apply();
    }
}
