/*
 * Menu of list actions, shown as an AlertDialog built from a custom layout. In onCreate the type
 * is read from the arguments; in onCreateDialog it decides which extra buttons are wired and which
 * are hidden. Each click becomes one call on ChooseActionListener, and the dialog then closes. The
 * listener is held only as a field set by newInstance.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tellevik.play.video.music.R;

public class ChooseActionDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    /**
     * These are the type values newInstance expects; any other value falls into the default branch
     * of onCreateDialog.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_PLAYLIST = 2;

    private static final String ARG_TYPE = "isPlaylist";

    private ChooseActionListener listener;
    /**
     * Stays TYPE_DEFAULT when the one-argument newInstance made the dialog, since that sets no
     * arguments.
     */
    private int type = TYPE_DEFAULT;

    public static ChooseActionDialog newInstance(ChooseActionListener listener) {
        ChooseActionDialog dialog = new ChooseActionDialog();
        // The listener is a plain field and is not stored in the arguments. A dialog rebuilt by
        // the framework therefore has none, and its clicks only close it.
        dialog.listener = listener;
        return dialog;
    }

    /**
     * For example, newInstance(TYPE_PLAYLIST, l) keeps rename and delete and hides change album
     * art.
     */
    public static ChooseActionDialog newInstance(int type, ChooseActionListener listener) {
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        ChooseActionDialog fragment = new ChooseActionDialog();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // onCreate runs before onCreateDialog, so type is set before the buttons are chosen.
            // getInt on a bundle without the key yields 0, which is TYPE_DEFAULT.
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is non-null here because onCreateDialog has already run; the animation style
        // goes on the window attributes.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_action_2, null);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_play_next).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_queue).setOnClickListener(this);

        // default is listed first but only catches values other than TYPE_ALBUM and TYPE_PLAYLIST,
        // TYPE_DEFAULT included; it hides all three extra buttons.
        switch (type) {
            default:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;

            case TYPE_ALBUM:
                view.findViewById(R.id.btn_change_album_art).setOnClickListener(this);
                view.findViewById(R.id.btn_rename).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                break;

            case TYPE_PLAYLIST:
                view.findViewById(R.id.btn_change_album_art).setVisibility(View.GONE);
                view.findViewById(R.id.btn_rename).setOnClickListener(this);
                view.findViewById(R.id.btn_delete).setOnClickListener(this);
                break;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle);
        // The cancel button has no handler and only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Without a listener (a dialog rebuilt after rotation) the click only closes the dialog.
        if (listener == null) {
            dismiss();
            return;
        }

        // Each button maps to exactly one listener method; after the call the dialog closes either
        // way.
        switch (v.getId()) {
            case R.id.btn_shuffle:
                listener.onShuffle();
                break;

            case R.id.btn_play_next:
                listener.onPlayNext();
                break;

            case R.id.btn_add_to_queue:
                listener.onAddToQueue();
                break;

            case R.id.btn_change_album_art:
                listener.onChangeAlbumArt();
                break;

            case R.id.btn_rename:
                listener.onRename();
                break;

            case R.id.btn_delete:
                listener.onDelete();
                break;
        }

        dismiss();
    }

    /**
     * Each method matches one button. It runs on the main thread inside the click, before the
     * dialog is dismissed.
     */
    public interface ChooseActionListener {
        void onChangeAlbumArt();

        void onRename();

        void onDelete();

        void onShuffle();

        void onPlayNext();

        void onAddToQueue();
    }
}
