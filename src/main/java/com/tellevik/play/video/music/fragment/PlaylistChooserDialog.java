/*
 * Lets the user put one song into a playlist. onCreateDialog queries the playlists and shows them
 * in a RecyclerView; a row tap passes that playlist's name to the listener. The create-new button
 * opens a name prompt through DialogHelper and closes this dialog. The typed name is matched
 * against the loaded playlists, and the listener receives either onAddToExisting with the match's
 * id or onCreateAndAdd with the new name. The listener is a field set only in newInstance, so
 * every call to it is guarded by a null check.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.adapter.PlaylistAdapter;
import com.tellevik.play.video.music.model.Playlist;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;

import java.util.List;

public class PlaylistChooserDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Read back from the arguments in onCreate, so it survives re-creation, unlike the listener.
     */
    private long songId;
    /**
     * Filled in onCreateDialog and later read by both the row click and the name check, so both
     * depend on onCreateDialog having run.
     */
    private List<Playlist> playlists;
    private PlaylistSelectListener listener;

    public static PlaylistChooserDialog newInstance(long songId, PlaylistSelectListener listener) {
        PlaylistChooserDialog dialog = new PlaylistChooserDialog();

        Bundle args = new Bundle();
        args.putLong("song_id", songId);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        songId = getArguments().getLong("song_id");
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
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_choose_playlist, null);

        RecyclerView recyclerView = view.findViewById(R.id.rv_playlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The query runs in onCreateDialog on the main thread.
        playlists = MediaQueries.getPlaylists(getActivity());
        recyclerView.setAdapter(new PlaylistAdapter(getActivity(), playlists, PlaylistAdapter.TYPE_TITLE, this::onPlaylistClicked));

        view.findViewById(R.id.create_new).setOnClickListener(vw -> showCreatePlaylistDialog(vw));
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);

        return builder.create();
    }

    private void onPlaylistClicked(int position) {
        if (listener != null) {
            // The position indexes the same playlists list the adapter was given.
            listener.onCreateAndAdd(playlists.get(position).getName(), songId);
        }
        dismiss();
    }

    private void showCreatePlaylistDialog(View view) {
        // The keyboard is hidden before the name prompt opens.
        IntentHelper.hideKeyboard(requireActivity());

        DialogHelper.showInputDialog(getActivity(), getString(R.string.create_new), null, getString(R.string.msg_playlist_name_empty),
                (name) -> onNewPlaylistNamed(name));
        // This dialog closes right after the prompt is shown. The prompt's callback still reaches
        // this instance through the lambda, with playlists and listener already set.
        dismiss();
    }

    private void onNewPlaylistNamed(String playlistName) {
        addSongToPlaylist(playlistName);
    }

    /**
     * Add song to playlist. If playlist already existed then add song to it.
     *
     * @param name name of playlist.
     */
    private void addSongToPlaylist(final String name) {
        for (Playlist playlist : playlists) {
            // Names compare without case: typing "rock" when a playlist "Rock" exists adds the
            // song to "Rock" by its id. The first match wins and ends the loop.
            if (name.equalsIgnoreCase(playlist.getName())) {
                if (listener != null) {
                    listener.onAddToExisting(playlist.getId(), name, songId);
                }
                return;
            }
        }

        // Reached only when no loaded playlist has the name.
        if (listener != null) {
            listener.onCreateAndAdd(name, songId);
        }
    }

    public interface PlaylistSelectListener {
        void onAddToExisting(long id, String name, long songId);

        void onCreateAndAdd(String name, long songId);
    }
}
