package com.tellevik.play.video.music.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages. A null context (a screen already gone) shows nothing.
 */
public class ToastHelper {

    public static void show(Context context, int resId, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }
}
