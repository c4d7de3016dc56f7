/*
 * Builds the app's AlertDialogs in one shared style. The confirm and message dialogs run a
 * callback on OK, and the one-line input dialog rejects blank text. The sleep-timer dialog is the
 * only one with state: it reads and writes the timer minutes in the preferences from IntentHelper,
 * then asks PlaybackController to start the countdown, so the minutes must be saved before that
 * call.
 */
package com.tellevik.play.video.music.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.player.PlaybackController;

/**
 * The app's small dialogs: confirm, message, text input and the music sleep timer.
 */
public class DialogHelper {

    /**
     * The minutes of the music sleep timer, which PlaybackService reads on action_time_countdown
     * and sets back to 0 when they run out. 0 means no timer.
     */
    private static final String PREF_TIMER_MINUTES = "pref_music_timer_minutes";

    /**
     * Top of the seek bar, so the timer runs from 0 to 180 minutes in steps of one.
     */
    private static final int TIMER_MAX_MINUTES = 180;

    /**
     * Runs when the user taps OK.
     */
    public interface DialogCallback {
        void onConfirm();
    }

    /**
     * Receives the text the user entered, trimmed and never empty.
     */
    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * OK runs the callback; Cancel only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogCallback callback) {
        // Cancel has a null listener, so it only dismisses; with a null callback, OK dismisses
        // too.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * A message with one OK button. The callback may be null.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogCallback callback) {
        // The callback runs only from the OK button, not when the dialog is dismissed another way,
        // such as with back.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                })
                .show();
    }

    /**
     * A one-line text field filled with text (which may be null). OK with an empty or blank entry
     * shows emptyMessage and passes nothing on; otherwise the trimmed text goes to the callback.
     */
    public static void showInputDialog(Context context, String title, String text, String emptyMessage,
                                       InputCallback callback) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        if (text != null) {
            input.setText(text);
            // Puts the cursor after the given text, so editing starts at its end.
            input.setSelection(input.getText().length());
        }
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // Trimming first makes an entry of only spaces count as empty. The dialog
                    // still closes after the toast, so the user must open it again.
                    String entry = input.getText().toString().trim();
                    if (TextUtils.isEmpty(entry)) {
                        ToastHelper.show(context, emptyMessage, Toast.LENGTH_SHORT);
                    } else if (callback != null) {
                        callback.onInput(entry);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * The music sleep timer: a bar from 0 to 180 minutes that starts at the minutes of a running
     * timer, or at 5. OK saves the minutes and tells the playback service to count them down from
     * now; 0 minutes turns the timer off.
     */
    public static void showTimerDialog(Context context) {
        final SharedPreferences preferences = IntentHelper.getPreferences(context);
        // 0 when no timer has been set or the last one ran out.
        int minutes = preferences.getInt(PREF_TIMER_MINUTES, 0);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 density-independent pixels turned into real pixels, e.g. 48 at density 3.0; the
        // bottom gets no padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        final TextView timerText = new TextView(context);
        final SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(TIMER_MAX_MINUTES);
        layout.addView(timerText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showTimerText(context, timerText, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // A running timer shows its own minutes; with none, the bar starts at 5, never at 0.
        seekBar.setProgress(minutes > 0 ? minutes : 5);
        // Draws the label for the starting value directly rather than relying on the listener
        // having fired.
        showTimerText(context, timerText, seekBar.getProgress());

        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setView(layout)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // The minutes are saved before the countdown starts because the playback
                    // service reads them from the preferences. Saving 0 and then starting makes
                    // the service treat the timer as off.
                    preferences.edit().putInt(PREF_TIMER_MINUTES, seekBar.getProgress()).apply();
                    PlaybackController.startTimeCountdown(context);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    @SuppressLint("SetTextI18n")
    private static void showTimerText(Context context, TextView timerText, int minutes) {
        // 0 has no minute count to show, so the label asks the user to set a timer instead. For
        // example, 30 reads as the time-minute text, then 30, then the minutes text.
        if (minutes > 0) {
            timerText.setText(context.getString(R.string.text_time_minute) + " " + minutes + " "
                    + context.getString(R.string.minutes));
        } else {
            timerText.setText(R.string.msg_set_timer);
        }
    }
}
