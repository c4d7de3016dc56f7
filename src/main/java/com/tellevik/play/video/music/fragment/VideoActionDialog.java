/*
 * Action menu for a video with cut, rename, delete, share and detail entries. Cut opens another
 * app by package name through IntentHelper; the other four go to VideoActionListener. Any click
 * ends with dismiss.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.IntentHelper;

public class VideoActionDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    /**
     * Set only in newInstance and not saved in arguments, so an instance the framework rebuilds
     * has null here.
     */
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A menu the system re-created has no listener, so it closes.
        if (listener == null) {
            // dismiss does not return from this method, so the window animation below is still
            // set.
            dismiss();
        }

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);
        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle);
        // No cancel button is added; the menu closes on an entry click or through the AlertDialog
        // defaults, back or a touch outside.
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cut:
                // This case needs only a context, not the listener.
                IntentHelper.openApp(requireContext(), "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;

            // These cases call the listener directly. It is set through newInstance; a re-created
            // menu without it closes before it shows.
            case R.id.action_rename:
                listener.onRename();
                break;

            case R.id.action_delete:
                listener.onDelete();
                break;

            case R.id.action_share:
                listener.onShare();
                break;

            case R.id.action_detail:
                listener.onDetail();
                break;
        }

        dismiss();
    }

    public interface VideoActionListener {
        void onDetail();

        void onShare();

        void onRename();

        void onDelete();
    }
}
