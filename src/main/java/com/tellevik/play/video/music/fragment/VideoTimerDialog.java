/*
 * Lets the user set a countdown of 0 to 180 minutes with a seek bar, plus and minus buttons, and
 * an on/off switch. Three preferences hold its state: the enabled flag, the chosen minutes and the
 * start time in milliseconds. Opening the dialog subtracts the elapsed minutes to show what
 * remains. Toggling the switch writes or clears those preferences and notifies the host through
 * OnTimerChangedListener, which onAttach requires the host to implement. While the switch is on,
 * the seek bar and the plus and minus buttons cannot change the value.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.DialogFragment;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.view.MySwitch;

public class VideoTimerDialog extends DialogFragment {
    private OnTimerChangedListener timerListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTimerChangedListener) {
            timerListener = (OnTimerChangedListener) context;
        } else {
            // A host that does not implement the listener fails as soon as the dialog attaches,
            // not later on a toggle.
            throw new ClassCastException(context.toString() + " must implement VideoTimerDialog.OnTimerChangedListener");
        }
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences = IntentHelper.getPreferences(getContext());
        boolean timerEnabled = preferences.getBoolean("pref_enable_video_timer", false);
        int minutes = preferences.getInt("pref_video_time_countdown", 0);
        View layout = requireActivity().getLayoutInflater().inflate(R.layout.dialog_video_timer, null);
        final AppCompatSeekBar seekBar = layout.findViewById(R.id.seek_bar_timer);
        // The range is 0 to 180 minutes, with 5 as the default for a new timer.
        seekBar.setMax(180);
        seekBar.setProgress(5);
        final TextView timerText = layout.findViewById(R.id.text_timer);
        final MySwitch enableSwitch = layout.findViewById(R.id.btn_enable_timer);
        if (timerEnabled) {
            enableSwitch.setChecked(true);
            seekBar.setEnabled(false);
            long startTime = preferences.getLong("pref_video_start_timer", 0L);
            if (startTime > 0) {
                // Minutes elapsed since the timer was started
                long passedTime = (System.currentTimeMillis() - startTime) / 60_000;
                minutes -= (int) passedTime;
            }

            if (minutes > 0) { // timer still running
                seekBar.setProgress(minutes);
                timerText.setText(getString(R.string.text_time_minute) + " " + minutes + " " + getString(R.string.minutes));
            } else {
                // An expired timer falls back to the 5-minute default display and unlocks the seek
                // bar, but the switch is left checked.
                timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
                seekBar.setEnabled(true);
            }
        } else {
            timerText.setText(getString(R.string.text_time_minute) + " 5 " + getString(R.string.minutes));
            seekBar.setEnabled(true);
        }

        // Progress here is either the default 5 or a positive remainder, so the switch starts
        // enabled; the seek listener disables it if the value later drops to 0.
        if (seekBar.getProgress() > 0) {
            enableSwitch.setEnabled(true);
        } else {
            enableSwitch.setEnabled(false);
        }
        // Attached after the restore above, so setChecked(true) during setup does not rewrite the
        // preferences or reset the start time.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onTimerToggled(seekBar, preferences, buttonView, isChecked));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A 0 value disables the switch, so a zero-length timer cannot be started.
                if (progress > 0) {
                    enableSwitch.setEnabled(true);
                    timerText.setText(getString(R.string.text_time_minute) + " " + progress + " " + getString(R.string.minutes));
                } else {
                    enableSwitch.setEnabled(false);
                    timerText.setText(R.string.msg_set_timer);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        layout.findViewById(R.id.btn_add_one).setOnClickListener(v -> addOneMinute(seekBar, enableSwitch, v));
        layout.findViewById(R.id.btn_remove_one).setOnClickListener(v -> removeOneMinute(seekBar, enableSwitch, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(layout);
        final Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void onTimerToggled(AppCompatSeekBar seekBar, SharedPreferences preferences, CompoundButton buttonView, boolean isChecked) {
        // Locks the seek bar while the timer runs, and unlocks it when the timer is turned off.
        seekBar.setEnabled(!isChecked);
        int minutes = seekBar.getProgress();
        SharedPreferences.Editor editor = preferences.edit();
        if (isChecked) {
            editor.putBoolean("pref_enable_video_timer", true);
            editor.putInt("pref_video_time_countdown", minutes);
            // The start time lets a later opening of the dialog work out the remaining minutes.
            editor.putLong("pref_video_start_timer", System.currentTimeMillis());
            editor.apply();
        } else {
            editor.putBoolean("pref_enable_video_timer", false);
            editor.putLong("pref_video_start_timer", 0L);
            // Turning the timer off clears all three preferences, so a reopened dialog starts from
            // the default.
            editor.putInt("pref_video_time_countdown", 0);
            editor.apply();
        }
        if (timerListener != null) {
            timerListener.onTimerChanged();
        }
    }

    private static void addOneMinute(AppCompatSeekBar seekBar, MySwitch switchTimer, View v) {
        int progress = seekBar.getProgress();
        // Ignored while the timer is on; stops at 180 to match the seek bar's maximum.
        if (!switchTimer.isChecked() && progress < 180) {
            progress += 1;
            seekBar.setProgress(progress);
        }
    }

    private static void removeOneMinute(AppCompatSeekBar seekBar, MySwitch switchTimer, View v) {
        int progress = seekBar.getProgress();
        // Stops at 0; reaching 0 fires onProgressChanged, which disables the switch.
        if (!switchTimer.isChecked() && progress > 0) {
            progress -= 1;
            seekBar.setProgress(progress);
        }
    }

    public interface OnTimerChangedListener {
        void onTimerChanged();
    }
}
