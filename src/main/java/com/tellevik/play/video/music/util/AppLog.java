/*
 * Thin wrappers over android.util.Log that write only when MyApplication.DEBUG is true. debug and
 * error use the fixed tag, while log takes the caller's tag and writes at info level.
 */
package com.tellevik.play.video.music.util;

import android.util.Log;

import com.tellevik.play.video.music.MyApplication;

/**
 * Writes to the system log only in debug builds (MyApplication.DEBUG).
 */
public class AppLog {

    private static final String TAG = "AppLog";

    public static void debug(String message) {
        if (MyApplication.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        if (MyApplication.DEBUG) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void log(String tag, String message) {
        if (MyApplication.DEBUG) {
            Log.i(tag, String.valueOf(message));
        }
    }
}
