/*
 * Dialog that lets the user pick a playback pitch from 0.1 to 3.0 in steps of 0.1 on a seek bar,
 * where the pitch is the progress divided by 10. While the user drags, only the label changes. The
 * value is saved through DisplayUtils.setPitch and passed to the host only when the drag ends or
 * reset is pressed. The host activity must implement PitchChangedListener, otherwise onAttach
 * throws.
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

public class PitchSpeedDialog extends DialogFragment {
    /**
     * The host context, set in onAttach; every pitch change is reported to it.
     */
    private PitchChangedListener listener;

    public static PitchSpeedDialog newInstance() {
        return new PitchSpeedDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PitchChangedListener) {
            listener = (PitchChangedListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement PlaybackSpeedDialog.OnPitchSpeedChangedListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = requireActivity().getLayoutInflater()
                .inflate(R.layout.dialog_pitch_speed, null);
        final TextView txtSpeed = v.findViewById(R.id.text_speed);
        float pitch = DisplayUtils.getPitch(getContext());
        txtSpeed.setText(String.format("Pitch %s", pitch));
        final SeekBar seekBar = v.findViewById(R.id.seek_bar_speed);
        // A maximum of 30 gives pitch 3.0 at the top end. The starting progress is the saved pitch
        // times 10, cast to int, so a pitch of 1.25 starts at 12.
        seekBar.setMax(30);
        seekBar.setProgress((int) (10 * pitch));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is treated as 1, so the lowest pitch shown and saved is 0.1 and never
                // 0.
                progress = progress == 0 ? 1 : progress;
                float p = progress / 10.0f;
                txtSpeed.setText(String.format("Pitch %s", p));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pitch is saved and reported only on release, not at each step while
                // dragging.
                int progress = seekBar.getProgress();
                progress = progress == 0 ? 1 : progress;
                float p = progress / 10.0f;
                DisplayUtils.setPitch(getContext(), p);
                notifyPitchChanged(p);
            }
        });
        v.findViewById(R.id.btn_reset).setOnClickListener((view) -> onResetClicked(seekBar, view));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(v);
        Dialog dlg = builder.create();
        if (dlg.getWindow() != null) {
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dlg;
    }

    private void onResetClicked(SeekBar seekBar, View view) {
        // Progress 10 is pitch 1.0. setProgress updates the label through onProgressChanged, but
        // it does not trigger onStopTrackingTouch, so the value is saved and reported here
        // directly.
        seekBar.setProgress(10);
        DisplayUtils.setPitch(getContext(), 1f);
        notifyPitchChanged(1f);
    }

    private void notifyPitchChanged(float value) {
        if (listener != null) {
            listener.onPitchChanged(value);
        }
    }

    public interface PitchChangedListener {
        void onPitchChanged(float pitch);
    }
}
