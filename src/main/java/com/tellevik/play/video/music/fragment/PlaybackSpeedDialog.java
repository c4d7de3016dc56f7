/*
 * Lets the user set playback speed from 0.25x to 4.00x with a seek bar, step buttons and a reset,
 * saving each committed value through DisplayUtils and passing it to the host. Seek bar progress p
 * maps to speed (p + 25) / 100, so progress 0..375 covers 0.25..4.00 and 1.0x is progress 75.
 * Dragging only updates the label. Saving and notifying happen on release, on each button press
 * and on reset. The host activity must implement OnSpeedChangedListener or attaching throws.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.DisplayUtils;

public class PlaybackSpeedDialog extends DialogFragment {

    /**
     * The host activity, set in onAttach.
     */
    private OnSpeedChangedListener listener;

    public static PlaybackSpeedDialog newInstance() {
        return new PlaybackSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnSpeedChangedListener) {
            listener = (OnSpeedChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_playback_speed, null);

        final TextView speedText = customView.findViewById(R.id.text_speed);

        float speed = DisplayUtils.getPlaybackSpeed(getContext());
        // %s prints the float's default text, e.g. 1.5 gives "1.5x".
        speedText.setText(String.format("%sx", speed));

        final SeekBar seekBarSpeed = customView.findViewById(R.id.seek_bar_speed);
        seekBarSpeed.setMax(375);
        // Inverse of the mapping: 1.25 gives round(125) - 25 = 100.
        seekBarSpeed.setProgress(Math.round(speed * 100) - 25);
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedText.setText(String.format("%sx", (progress + 25) / 100f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits only when the drag ends.
                float newSpeed = (seekBar.getProgress() + 25) / 100f;
                DisplayUtils.savePlaybackSpeed(getContext(), newSpeed);
                notifySpeedChanged(newSpeed);
            }
        });

        customView.findViewById(R.id.btn_increase_speed).setOnClickListener(v -> increaseSpeed(seekBarSpeed, v));
        customView.findViewById(R.id.btn_reduce_speed).setOnClickListener(v -> reduceSpeed(seekBarSpeed, v));
        customView.findViewById(R.id.btn_reset).setOnClickListener(v -> resetSpeed(seekBarSpeed, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(customView);
        Dialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    /**
     * Works in hundredths. It snaps down to a multiple of 5, then adds 5: 103 goes to 100, then
     * 105. 398 goes to 395, then 400. The result is capped at 400, and at 400 the method does
     * nothing.
     */
    private void increaseSpeed(SeekBar seekBar, View v) {
        int current = seekBar.getProgress() + 25;
        if (current < 400) {
            int remainder = current % 5;
            if (remainder != 0) {
                current = current - remainder;
            }
            current += 5;
            if (current > 400) current = 400;
            seekBar.setProgress(current - 25);
            float speed = current / 100f;
            DisplayUtils.savePlaybackSpeed(getContext(), speed);
            notifySpeedChanged(speed);
        }
    }

    /**
     * A value off the 5-grid only snaps down (103 becomes 100), while one on the grid drops by 5
     * (100 becomes 95). The floor is 25, and at 25 the method does nothing.
     */
    private void reduceSpeed(SeekBar seekBar, View v) {
        int current = seekBar.getProgress() + 25;
        if (current > 25) {
            int remainder = current % 5;
            if (remainder != 0) {
                current = current - remainder;
            } else {
                current -= 5;
            }
            if (current < 25) current = 25;
            seekBar.setProgress(current - 25);
            float speed = current / 100f;
            DisplayUtils.savePlaybackSpeed(getContext(), speed);
            notifySpeedChanged(speed);
        }
    }

    private void resetSpeed(SeekBar seekBar, View v) {
        // Progress 75 is 1.0x under the mapping.
        seekBar.setProgress(75);
        DisplayUtils.savePlaybackSpeed(getContext(), 1f);
        notifySpeedChanged(1f);
    }

    private void notifySpeedChanged(float speed) {
        if (listener != null) {
            listener.onSpeedChanged(speed);
        }
    }

    /**
     * Must be implemented by any activity that hosts this dialog.
     */
    public interface OnSpeedChangedListener {

        void onSpeedChanged(float speed);
    }
}
