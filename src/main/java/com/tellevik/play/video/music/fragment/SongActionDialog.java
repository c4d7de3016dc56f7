/*
 * Per-song action menu. Two flags from the arguments shape it: inQueue hides play next and add to
 * queue, and inActivity hides rename and delete. A click on any button calls the matching
 * SongActionListener method, if newInstance set a listener, and then closes the dialog.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellevik.play.video.music.R;

public class SongActionDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private static final String ARG_SONG_IN_QUEUE = "song_in_queue";
    private static final String ARG_SONG_IN_ACTIVITY = "song_in_activity";

    /**
     * Read from the arguments in onCreate along with the two flags.
     */
    private String title;
    private SongActionListener listener;
    /**
     * Set from the arguments in onCreate, so both flags are known before onCreateDialog chooses
     * the buttons.
     */
    private boolean inQueue;
    private boolean inActivity;

    /**
     * This form puts no inActivity flag in the bundle, so onCreate reads it as false and rename
     * and delete stay visible.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue, SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    /**
     * For example, newInstance(t, true, true, l) shows only add to playlist, ringtone, send,
     * details and cut.
     */
    public static SongActionDialog newInstance(String title, boolean inQueue, boolean inActivity, SongActionListener listener) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SONG_IN_QUEUE, inQueue);
        args.putBoolean(ARG_SONG_IN_ACTIVITY, inActivity);

        SongActionDialog dialog = new SongActionDialog();
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both factories set arguments, so getArguments() is non-null here; a missing boolean key
        // reads as false.
        title = getArguments().getString("title");
        inQueue = getArguments().getBoolean(ARG_SONG_IN_QUEUE);
        inActivity = getArguments().getBoolean(ARG_SONG_IN_ACTIVITY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
        // Hidden buttons still get click listeners below, but a view set to GONE takes no clicks.
        if (inQueue) {
            view.findViewById(R.id.btn_play_next).setVisibility(View.GONE);
            view.findViewById(R.id.btn_add_to_queue).setVisibility(View.GONE);
        }
        if (inActivity) {
            view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_set_as_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_send).setOnClickListener(this);
        view.findViewById(R.id.btn_details).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cut).setOnClickListener(this);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // With no listener, as in a dialog the framework rebuilt, a click only dismisses.
        if (listener != null) {
            switch (v.getId()) {
                case R.id.btn_play_next:
                    listener.onPlayNext();
                    break;
                case R.id.btn_add_to_queue:
                    listener.onAddToQueue();
                    break;
                case R.id.btn_add_to_playlist:
                    listener.onAddToPlaylist();
                    break;
                case R.id.btn_set_as_ringtone:
                    listener.onSetAsRingtone();
                    break;
                case R.id.btn_send:
                    listener.onSend();
                    break;
                case R.id.btn_details:
                    listener.onDetails();
                    break;
                case R.id.btn_rename:
                    listener.onRename();
                    break;
                case R.id.btn_delete:
                    listener.onDelete();
                    break;
                case R.id.btn_cut:
                    listener.onCut();
                    break;
            }
        }
        // dismiss follows the listener call on every path, so the listener runs while the dialog
        // is still showing.
        dismiss();
    }

    public interface SongActionListener {
        void onPlayNext();

        void onAddToQueue();

        void onAddToPlaylist();

        void onSetAsRingtone();

        void onSend();

        void onDetails();

        void onRename();

        void onDelete();

        void onCut();
    }
}
