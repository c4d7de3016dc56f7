/*
 * Shows the shared playback queue as a song list, starts or resumes playback when a row is tapped,
 * and opens a per-song action menu from each row's more button. The songs field holds the same
 * list object as PlaybackQueue.songs, and playSongAt writes the queue's currentIndex,
 * playingSongId and paused fields directly. The menu callbacks all read selectedIndex, so they
 * depend on showSongMenu having set it before SongActionDialog opened. Rename and delete change
 * the file on disk first, then the media store, then the queue entry and MainActivity. The banner
 * ad is shown when an ad loads and hidden when loading fails.
 */
package com.tellevik.play.video.music.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.SongAdapter;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.util.ToastHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.music.ringdroid.RingdroidEditActivity;

import java.io.File;
import java.util.List;

public class MusicListFragment2 extends Fragment implements PlaylistChooserDialog.PlaylistSelectListener, SongActionDialog.SongActionListener {
    private SongAdapter songAdapter;
    /**
     * A value of -1 means "no row". playSongAt sets previousPlayingIndex and requestedIndex, and
     * refreshPlayingRows consumes them.
     */
    private int selectedIndex = 0, previousPlayingIndex = -1, requestedIndex = -1;
    /**
     * Same list object as PlaybackQueue.songs, assigned in setupViews, so changes made to the
     * queue list show up here and in the adapter after a notify call.
     */
    private List<Song> songs;

    public static MusicListFragment2 newInstance() {
        return new MusicListFragment2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics_trans, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        setupAds(view);
    }

    private void setupViews(View v) {
        songs = PlaybackQueue.songs;
        // A tap on a row passes its adapter position to playSongAt, and the more button passes it
        // to showSongMenu.
        songAdapter = new SongAdapter(getContext(), songs, this::playSongAt);
        songAdapter.setOnMoreClickListener(this::showSongMenu);
        final RecyclerView rv = v.findViewById(R.id.rv_list_songs);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(songAdapter);
    }

    private void showSongMenu(int position) {
        // Positions outside the list are ignored, so selectedIndex only ever takes a position that
        // was valid when the menu opened.
        if (position >= 0 && position < songs.size()) {
            selectedIndex = position;
            boolean showDetails = true;
            SongActionDialog.newInstance(songs.get(position).getTitle(),
                    showDetails, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
        }
    }

    private void setupAds(View v) {
        final AdView adView = v.findViewById(R.id.adView);
        // GONE rather than INVISIBLE, so a failed ad takes no space in the layout.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void confirmDelete(final Song song) {
        // The song that is playing cannot be deleted: the user gets a toast and no confirmation
        // dialog appears.
        if (PlaybackQueue.playingSongId == song.getId()) {
            ToastHelper.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> onDeleteConfirmed(song));
        }
    }

    private void onDeleteConfirmed(Song song) {
        deleteSong(song);
    }

    /**
     * A file that is already missing still has its media store entry removed, but the user is told
     * the delete failed and the queue is left unchanged.
     */
    private void deleteSong(Song song) {
        File file = new File(song.getPath());
        if (!file.exists()) {
            IntentHelper.deleteFromMediaStore(requireContext(), song.getId());
            ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
            return;
        }
        if (file.delete()) {
            IntentHelper.deleteFromMediaStore(requireContext(), song.getId());
            // Removes the queue entry with the same id and moves currentIndex down when the
            // removed row was before it, so it keeps pointing at the same song: with currentIndex
            // 5, removing row 2 leaves it at 4.
            for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
                    PlaybackQueue.removeSong(i);
                    if (i < PlaybackQueue.currentIndex) {
                        PlaybackQueue.currentIndex--;
                    }
                    break;
                }
            }
            ((MainActivity) requireActivity()).onSongSelected(song, true);
            // A full refresh is needed because every row after the removed one has moved up by
            // one.
            songAdapter.notifyDataSetChanged();
            ToastHelper.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
        }
    }

    private void promptRename(final Song song) {
        DialogHelper.showInputDialog(getActivity(), getString(R.string.rename),
                song.getTitle(), getString(R.string.msg_song_title_empty),
                (name) -> renameSong(song, name));
    }

    private void renameSong(Song song, String name) {
        String oldPath = song.getPath();
        // The new path keeps the directory and the extension: "/music/a.mp3" renamed to "b"
        // becomes "/music/b.mp3".
        String extension = oldPath.substring(oldPath.lastIndexOf("."));
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + name + extension;
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // An existing file with the target name is never overwritten; the rename is refused with a
        // toast.
        if (newFile.exists()) {
            ToastHelper.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
        } else if (oldFile.renameTo(newFile)) {
            // The Song object takes the new title and path as soon as the file is renamed, and
            // stays that way even when the media store update below reports failure.
            song.setTitle(name);
            song.setPath(newPath);
            songAdapter.notifyItemChanged(selectedIndex);
            if (IntentHelper.updateMediaStore(getActivity(), song)) {
                // The queue entry with the same id is replaced by this object, and MainActivity is
                // told of the change.
                for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
                    if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
                        PlaybackQueue.songs.set(i, song);
                        ((MainActivity) requireActivity()).onSongSelected(song, false);
                        break;
                    }
                }
                ToastHelper.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
            } else {
                ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
            }
        } else {
            ToastHelper.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
        }
    }

    public void refreshList() {
        // songAdapter is null until setupViews runs, so calls that come before the view exists do
        // nothing.
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * After playSongAt, only the old and new playing rows are redrawn. Resetting previousPlayingIndex to
     * -1 makes the next call redraw everything.
     */
    public void refreshPlayingRows() {
        if (songAdapter != null) {
            if (previousPlayingIndex >= 0) {
                songAdapter.notifyItemChanged(previousPlayingIndex);
                songAdapter.notifyItemChanged(requestedIndex);
                previousPlayingIndex = -1;
            } else {
                songAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Finds the row whose id matches the playing song and hands that position to the adapter; if
     * the playing song is not in the list, nothing happens.
     */
    public void scrollToPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackQueue.playingSongId) {
                songAdapter.updatePlaying(i);
                break;
            }
        }
    }

    /**
     * Tapping the current song only resumes it when it is paused. Any other song first records the
     * previous playing row for refreshPlayingRows, then updates the queue state and starts playback.
     */
    private void playSongAt(int pos) {
        if (!PlaybackQueue.songs.isEmpty() && (pos < 0 || pos > PlaybackQueue.songs.size())) {
            return;
        }
        // Tapping the song that is already playing does nothing, because play is only called when
        // the queue is paused.
        if (songs.get(pos).getId() == PlaybackQueue.playingSongId) {
            if (PlaybackQueue.paused) {
                PlaybackController.play(getActivity());
            }
        } else {
            // Remember the previously playing row so both rows can be refreshed later
            int i = 0;
            // If the playing song is not in the list, previousPlayingIndex keeps its old value,
            // which is -1 after refreshPlayingRows has reset it, so the next refresh redraws every
            // row.
            for (Song s : songs) {
                if (PlaybackQueue.playingSongId == s.getId()) {
                    previousPlayingIndex = i;
                    break;
                }
                i++;
            }
            requestedIndex = pos;
            // A newly chosen song always starts unpaused, and its queue position and id are stored
            // before PlaybackController.play is called.
            PlaybackQueue.paused = false;
            PlaybackQueue.currentIndex = pos;
            PlaybackQueue.playingSongId = songs.get(pos).getId();
            PlaybackController.play(getActivity());
        }
    }

    @Override
    public void onAddToPlaylist() {
        // This fragment is the listener, so the chooser answers through onAddToExisting or
        // onCreateAndAdd with the id of the song at selectedIndex.
        PlaylistChooserDialog.newInstance(songs.get(selectedIndex).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23 on, writing system settings needs a grant from the user. Without it, a
        // dialog offers the settings screen, started with request code 33, and the method returns;
        // below API 23 the ringtone is set straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(),
                        R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.title_need_permissions);
                builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
                builder.setPositiveButton(R.string.goto_settings, (dlg, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + requireActivity().getPackageName())), 33);
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                return;
            }
        }
        IntentHelper.setAsRingtone(requireContext(), songs.get(selectedIndex));
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // For request code 33 the grant is checked again on return; if it was given, the ringtone
        // is set for selectedIndex as long as that index is still inside the list. Other request
        // codes, including 32 from onCut, are not acted on here.
        switch (requestCode) {
            case 33:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(getActivity())) {
                        if (selectedIndex >= 0 && selectedIndex < songs.size()) {
                            IntentHelper.setAsRingtone(requireContext(), songs.get(selectedIndex));
                        }
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    @Override
    public void onSend() {
        IntentHelper.shareFile(getActivity(), songs.get(selectedIndex).getPath());
    }

    @Override
    public void onDetails() {
        Song song = songs.get(selectedIndex);
        // The message has three lines: artist, album and file path, each after its localized
        // label.
        DialogHelper.showMessageDialog(getActivity(), song.getTitle(),
                getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                        getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                        getString(R.string.path) + ": " + song.getPath(), null);

    }

    @Override
    public void onRename() {
        promptRename(songs.get(selectedIndex));
    }

    @Override
    public void onDelete() {
        confirmDelete(songs.get(selectedIndex));
    }

    @Override
    public void onCut() {
        // Playback is paused first unless the queue is already paused.
        if (!PlaybackQueue.paused) {
            PlaybackController.pause(getActivity());
        }
        String songPath = songs.get(selectedIndex).getPath();
        try {
            String WAS_GET_CONTENT_INTENT_KEY = "was_get_content_intent";
            String FILENAME_KEY = "file_name";
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            // The song path goes in the file_name extra and false in the was_get_content_intent
            // extra, and the editor is started with request code 32.
            intent.putExtra(WAS_GET_CONTENT_INTENT_KEY, false);
            intent.putExtra(FILENAME_KEY, songPath);
            startActivityForResult(intent, 32);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddToQueue() {

    }

    @Override
    public void onAddToExisting(long id, String name, long songId) {
        // The chosen playlist already exists, so the user must confirm before its contents are
        // replaced.
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                () -> overwritePlaylist(id, name, songId));
    }

    private void overwritePlaylist(long id, String name, long songId) {
        // The playlist is emptied by id and the song is then added by playlist name, after which
        // MainActivity reloads its playlists.
        MediaQueries.clearPlaylist(getActivity(), id);
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onCreateAndAdd(String name, long songId) {
        // Adds the song under the given playlist name, then has MainActivity reload its playlists.
        MediaQueries.addSongToPlaylist(getActivity(), name, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onPlayNext() {

    }
}
