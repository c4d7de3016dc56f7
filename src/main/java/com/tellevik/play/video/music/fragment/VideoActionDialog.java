package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.ah;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.util.IntentHelper;

/**
 * Menu for a video item. Unlike the other dialogs here, it has no cancel button.
 */
public class VideoActionDialog extends androidx.fragment.app.b implements View.OnClickListener {
    private VideoActionListener listener;

    public static VideoActionDialog newInstance(VideoActionListener listener) {
        VideoActionDialog dialog = new VideoActionDialog();
        dialog.listener = listener;

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);

        if (c().getWindow() != null) {
            c().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @ah
    @Override
    public Dialog a(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_video_action, null);
        view.findViewById(R.id.action_cut).setOnClickListener(this);
        view.findViewById(R.id.action_rename).setOnClickListener(this);
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_share).setOnClickListener(this);
        view.findViewById(R.id.action_detail).setOnClickListener(this);

        androidx.appcompat.app.c.a_2 builder = new androidx.appcompat.app.c.a_2(requireActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.b(view);

        return builder.b();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_cut:
                // Cut opens another app by package name through IntentHelper and never reaches the
                // listener.
                IntentHelper.openApp(requireContext(), "com.editor.mp3.cutter.ringtone.video.maker.trimmer");
                break;

            // These cases call the listener directly, so it must be set through newInstance before
            // any click.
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

        a();
    }

    public interface VideoActionListener {
        void onDetail();

        void onShare();

        void onRename();

        void onDelete();
    }
}
