package com.tellevik.play.video.music.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning wait dialog that the user can't dismiss; the task that shows it closes it.
 */
public class ProgressDialogs {

    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
