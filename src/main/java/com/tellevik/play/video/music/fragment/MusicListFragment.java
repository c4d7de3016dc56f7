/*
 * Shows a list of songs chosen by the list type and id in the fragment arguments, and lets the
 * user play, sort and act on single songs. initViews builds the adapter over songs and starts
 * LoadSongsTask, which queries on a worker thread and fills songs on the main thread. A tap goes
 * through playSong, which either resumes the current song or runs PrepareSongTask to copy songs
 * into the static PlaybackQueue before PlaybackController.play. The song action callbacks read
 * songs.get(selectedPosition), so showSongMenu must set selectedPosition before the dialog calls
 * any of them.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.SongAdapter;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.AppLog;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.util.ToastHelper;
import com.tellevik.play.video.music.view.ProgressDialogs;
import com.music.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as listener for toolbar menu clicks, the playlist chooser and the song action dialog; it
 * passes itself to both dialogs so their choices come back here.
 */
public class MusicListFragment extends Fragment
    implements Toolbar.OnMenuItemClickListener,
        PlaylistChooserDialog.PlaylistSelectListener,
        SongActionDialog.SongActionListener {
  /**
   * Bundle key for the list type that loadSongsInBackground switches on.
   */
  public static final String MUSIC_LIST_KEY = "music_list";
  /**
   * Prefixes that loadSongsInBackground joins with songListId to form the selection for
   * MediaQueries.querySongs; an artist id of 12 gives "artist_id = 12".
   */
  public static final String ARTIST_ID_QUERY = "artist_id = ";
  public static final String ALBUM_ID_QUERY = "album_id = ";

  /**
   * Set in onAttach only when the host is a MainActivity, otherwise null; playSong,
   * playAllShuffled and onCut check it before use.
   */
  private MainActivity activity = null;
  private RecyclerView songRecyclerView;
  /**
   * List type from the arguments; loadSongsInBackground handles 1 to 5 and 8, and any other value
   * lists all songs.
   */
  public int musicListType = 0;
  private View emptyView;
  private View loadingView;
  private SongAdapter songAdapter;
  /**
   * Passed to SongAdapter in initViews and afterwards changed only in place (clear, addAll,
   * remove, sort), each time followed by a notify call on the adapter.
   */
  private List<Song> songs;
  private SharedPreferences prefs;
  private String title;
  /**
   * Playlist, artist or album id for list types 3, 4 and 5; stored with the queue so playSong can
   * tell whether the queue came from this list.
   */
  private long songListId;
  /**
   * Set by loadSongsInBackground to the type it loaded (7 for the default case) and copied into
   * PlaybackQueue.queueSongType; it stays 0 until the first load reaches its switch.
   */
  private int songType = 0;
  /**
   * Index into songs of the row whose menu was opened last; the action callbacks read it.
   */
  private int selectedPosition = 0;

  // For search by path
  private String pathFolder = null;

  /**
   * Stores type, title and list id for onCreate to read back; no path folder is stored, so
   * pathFolder stays null.
   */
  public static MusicListFragment newInstance(int type, String title, long songListId) {
    MusicListFragment fragment = new MusicListFragment();
    Bundle args = new Bundle();
    args.putInt(MUSIC_LIST_KEY, type);
    args.putString("title", title);
    args.putLong("song_list_id", songListId);
    fragment.setArguments(args);
    return fragment;
  }

  public static MusicListFragment newInstanceWithPath(int type, String title, long songListId, String pathFolder) {
    MusicListFragment fragment = new MusicListFragment();
    Bundle args = new Bundle();
    args.putInt(MUSIC_LIST_KEY, type);
    args.putString("title", title);
    args.putLong("song_list_id", songListId);
    // Kept in the arguments so a recreated fragment has it. Only this factory sets it, and list
    // type 8 searches by it.
    args.putString("path_folder", pathFolder);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (getActivity() instanceof MainActivity) {
      activity = (MainActivity) getActivity();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, title, list id and path keep their defaults and the type is 0, which
    // loads all songs.
    if (getArguments() != null) {
      title = getArguments().getString("title");
      songListId = getArguments().getLong("song_list_id");
      musicListType = getArguments().getInt(MUSIC_LIST_KEY);
      pathFolder = getArguments().getString("path_folder");
    }
    prefs = IntentHelper.getPreferences(getActivity());
    // Reloads the saved shuffle flag into the static queue each time this fragment is created,
    // replacing whatever PlaybackQueue held.
    PlaybackQueue.shuffle = prefs.getBoolean("pref_shuffle", false);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_list_musics, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
  }

  public String getTitle() {
    return title;
  }

  /**
   * Uses the thread pool executor so the query does not wait behind other tasks in the serial
   * default queue; each finished task replaces songs with its own result.
   */
  public void loadSongs() {
    new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Replaces the entry whose id matches and refreshes only that row; a song whose id is not in the
   * list is ignored.
   */
  public void updateSong(Song song) {
    for (int i = 0; i < songs.size(); i++) {
      if (song.getId() == songs.get(i).getId()) {
        songs.set(i, song);
        songAdapter.notifyItemChanged(i);
        return;
      }
    }
  }

  /**
   * List.remove matches through Song.equals, unlike the id matching in updateSong; the whole list
   * is then redrawn.
   */
  public void removeSong(Song song) {
    songs.remove(song);
    songAdapter.notifyDataSetChanged();
  }

  /**
   * Marks the row whose id equals PlaybackQueue.playingSongId through updatePlaying; if no row
   * matches, it only redraws the list.
   */
  public void highlightPlayingSong() {
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == PlaybackQueue.playingSongId) {
        songAdapter.updatePlaying(i);
        return;
      }
    }
    songAdapter.notifyDataSetChanged();
  }

  /**
   * Same search as highlightPlayingSong, but nothing is redrawn when no row matches.
   */
  public void scrollToPlayingSong() {
    for (int i = 0; i < songs.size(); i++) {
      if (songs.get(i).getId() == PlaybackQueue.playingSongId) {
        songAdapter.updatePlaying(i);
        return;
      }
    }
  }

  /**
   * Song.sortBy and Song.sortOrder are static, so setting them here affects every Song sorted
   * afterwards, not only this list; they are set before sorting by Song's natural ordering.
   */
  public void applySortOrder() {
    SharedPreferences prefs = IntentHelper.getPreferences(getActivity());
    Song.sortBy = prefs.getInt("pref_sort_by", 0);
    Song.sortOrder = prefs.getInt("pref_sort_order", 0);
    Collections.sort(songs);
    songAdapter.notifyDataSetChanged();
  }

  /**
   * The list and adapter are created before loadSongs because LoadSongsTask touches songs,
   * songAdapter and the three views; a row tap calls playSong and the more button calls
   * showSongMenu, both with the row position.
   */
  protected void initViews(View view) {
    emptyView = view.findViewById(R.id.text_no_item);
    songRecyclerView = view.findViewById(R.id.rv_list_songs);
    songs = new ArrayList<>();
    songAdapter = new SongAdapter(getContext(), songs, this::playSong);
    songAdapter.setOnMoreClickListener(this::showSongMenu);
    songRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    songRecyclerView.setAdapter(songAdapter);
    loadingView = view.findViewById(R.id.loading_layout);
    loadSongs();
  }

  /**
   * Records pos before showing the dialog so the callback it later invokes acts on this row.
   */
  private void showSongMenu(int pos) {
    selectedPosition = pos;
    SongActionDialog.newInstance(songs.get(pos).getTitle(), false, this)
        .show(activity.getSupportFragmentManager(), null);
  }

  /**
   * The playing song is refused at once; any other song goes through a confirm dialog whose accept
   * action runs deleteSongConfirmed.
   */
  private void confirmDeleteSong(Song song) {
    if (PlaybackQueue.playingSongId == song.getId()) {
      ToastHelper.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
      return;
    }
    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete),
        getString(R.string.msg_confirm_delete_song), () -> deleteSongConfirmed(song));
  }

  private void deleteSongConfirmed(Song song) {
    deleteSongFile(song);
  }

  /**
   * On success it removes the song from the media store, the queue, this list and the panel, then
   * updates the song count of a DetailFragment in content_layout. If the file is missing, only the
   * media store entry is removed, the song stays in songs, and the failure toast is shown.
   */
  private void deleteSongFile(Song song) {
    File songToDelete = new File(song.getPath());
    if (songToDelete.exists()) {
      if (songToDelete.delete()) {
        IntentHelper.deleteFromMediaStore(requireContext(), song.getId());
        // update queue list
        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
          if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
            // Only the first match is handled because of the break.
            PlaybackQueue.removeSong(i);
            // Entries before the playing one move down by one, so currentIndex must drop with
            // them to keep pointing at the same song.
            if (i < PlaybackQueue.currentIndex) {
              PlaybackQueue.currentIndex--;
            }
            break;
          }
        }
        // Called after the queue change so the panel is reset against the updated queue.
        activity.resetPanelFragment();
        songs.remove(song);
        songAdapter.notifyDataSetChanged();
        // An emptied list shows the empty view; the recycler view is left visible.
        if (songs.isEmpty()) {
          emptyView.setVisibility(View.VISIBLE);
        }

        ToastHelper.show(requireContext(), R.string.msg_delete_song_success,
            Toast.LENGTH_LONG);

        // update song count text view in details fragment
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof DetailFragment) {
          ((DetailFragment) fragment).setSongCount(songs.size());
        }
      } else {
        ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
      }
    } else {
      // remove the song entry from media store
      IntentHelper.deleteFromMediaStore(requireContext(), song.getId());
      // show error message
      ToastHelper.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
    }
  }

  /**
   * Prefills the dialog with the current title, passes the empty-title message for blank input,
   * and hands the entered name to renameSong.
   */
  private void showRenameDialog(final Song song) {
    DialogHelper.showInputDialog(getActivity(), getString(R.string.rename), song.getTitle(),
        getString(R.string.msg_song_title_empty), name -> renameSong(song, name));
  }

  private void renameSong(Song song, String name) {
    // extract extension and parent directory
    String songPath = song.getPath();
    // Example: /music/a/song.mp3 renamed to tune gives extension .mp3, parentDir /music/a and
    // newSongPath /music/a/tune.mp3.
    String extension = songPath.substring(songPath.lastIndexOf("."));
    String parentDir = songPath.substring(0, songPath.lastIndexOf("/"));
    String newSongPath = parentDir + "/" + name + extension;

    File oldSongFile = new File(song.getPath());
    File newSongFile = new File(newSongPath);

    // An existing target name is refused before renameTo is tried.
    if (newSongFile.exists()) {
      ToastHelper.show(getContext(), getString(R.string.msg_file_name_exist), Toast.LENGTH_SHORT);
      return;
    }

    // rename the file
    if (oldSongFile.renameTo(newSongFile)) {
      // update the song object
      song.setTitle(name);
      // The Song object is changed before the media store update; if that update fails, the file
      // and object keep the new name and only the failure toast is shown.
      song.setPath(newSongPath);
      // update the view
      songAdapter.notifyItemChanged(selectedPosition);
      // update song in the database
      if (IntentHelper.updateMediaStore(getActivity(), song)) {
        // update queue list
        for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
          // Only the first queue entry with this id is replaced.
          if (song.getId() == PlaybackQueue.songs.get(i).getId()) {
            // update song
            PlaybackQueue.songs.set(i, song);
            activity.resetPanelFragment();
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

  /**
   * Copies this list into the queue, starts shuffled play tagged with this list's id, then expands
   * the panel; an empty list only shows a toast.
   */
  public void playAllShuffled() {
    if (songs.isEmpty()) {
      ToastHelper.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
      return;
    }

    // Shuffle is switched on both in memory and in prefs, and queueOrder is emptied so
    // playShuffle starts from a fresh order.
    PlaybackQueue.shuffle = true;
    prefs.edit().putBoolean("pref_shuffle", true).apply();
    PlaybackQueue.songs.clear();
    PlaybackQueue.songs.addAll(songs);
    PlaybackQueue.queueOrder.clear();
    PlaybackController.playShuffle(getActivity(), songListId);

    if (activity!=null){activity.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);}

  }

  /**
   * While MainActivity.isActivityAlive is true, a tap calls showInterstitialAd and clears the
   * flag, so later taps skip that step until the flag is set again.
   */
  private void playSong(int position) {
    if (MainActivity.isActivityAlive) {
      if (activity != null) {
        activity.showInterstitialAd();
      }
      MainActivity.isActivityAlive = false;
    }

    // The bounds check comes after that step, so an out-of-range position still clears the flag.
    if (position >= songs.size() || position < 0) {
      return;
    }

    // Tapping the song that is already current only rebuilds the queue if it came from another
    // list or type, or holds a single song. Otherwise it just plays. When isStopped is false,
    // nothing happens.
    if (songs.get(position).getId() == PlaybackQueue.playingSongId) {
      if (PlaybackQueue.isStopped) {
        // Example: the queue was built from an album and this list is a playlist holding the same
        // current song, so queueSongType and queueListId differ and the queue is rebuilt from this
        // list.
        if (PlaybackQueue.queueSongType != songType || songListId != PlaybackQueue.queueListId
            || PlaybackQueue.songs.size() == 1) {
          PlaybackQueue.songs.clear();
          PlaybackQueue.songs.addAll(songs);
          PlaybackQueue.queueListId = songListId;
          PlaybackQueue.currentIndex = position;
          PlaybackQueue.playingSongId = songs.get(position).getId();
          PlaybackQueue.queueSongType = songType;
          // The shuffle order is rebuilt for the new queue and position is removed from it by
          // value, so the current song is not left in the remaining order.
          PlaybackQueue.queueOrder.clear();
          PlaybackQueue.shuffleQueue();
          PlaybackQueue.queueOrder.remove(Integer.valueOf(position));
          activity.resetPanelFragment();

          // save playback queue info
          PlaybackQueue.queueListId = songListId;
          PlaybackQueue.queuePathFolder = pathFolder;
          PlaybackQueue.queueSongType = songType;
          // Persists the queue source, position and type in prefs so they outlive this fragment.
          SharedPreferences.Editor editor = prefs.edit();
          editor.putLong("song_list_id", PlaybackQueue.queueListId);
          editor.putString("path_folder", PlaybackQueue.queuePathFolder);
          editor.putInt("song_pos", PlaybackQueue.currentIndex);
          editor.putInt("song_type", PlaybackQueue.queueSongType);
          editor.apply();
        }
        PlaybackController.play(getActivity());
      }
    } else {
      // Any other song goes through PrepareSongTask, which shows a progress dialog, rebuilds the
      // queue on the main thread and then plays.
      new PrepareSongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Handled items return true so the toolbar stops processing; any other id returns false.
    switch (item.getItemId()) {
      case R.id.action_search:
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_layout, SearchFragment.newInstance()).addToBackStack(null).commit();
        return true;
      case R.id.action_delete:
        // An empty saved history string means there is nothing to clear, so only a toast is shown.
        if (prefs.getString("pref_list_history", "").equals("")) {
          ToastHelper.show(requireContext(), R.string.msg_no_history, Toast.LENGTH_SHORT);
        } else {
          confirmClearHistory();
        }
        return true;
      // The first argument selects the sort key (0 for the A-Z items, 1 for the time items) and
      // the second the direction (0 ascending, 1 descending).
      case R.id.menu_sort_by_az:
        saveSortOrder(0, 0);
        return true;
      case R.id.menu_sort_by_za:
        saveSortOrder(0, 1);
        return true;
      case R.id.menu_sort_order_time_asc:
        saveSortOrder(1, 0);
        return true;
      case R.id.menu_sort_order_time_desc:
        saveSortOrder(1, 1);
        return true;
      default:
        return false;
    }
  }

  /**
   * Both values are written before applySortOrder reads them back; apply updates the in-memory
   * preferences at once, so that read sees them.
   */
  private void saveSortOrder(int sortBy, int sortOrder) {
    prefs.edit().putInt("pref_sort_by", sortBy).apply();
    prefs.edit().putInt("pref_sort_order", sortOrder).apply();
    applySortOrder();
  }

  private void confirmClearHistory() {
    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.delete_history),
        getString(R.string.msg_confirm_delete_history), this::clearHistory);
  }

  /**
   * Empties the saved history string, then reloads this list whatever its type.
   */
  private void clearHistory() {
    prefs.edit().putString("pref_list_history", "").apply();
    loadSongs();
    ToastHelper.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
  }

  /**
   * Inserts the chosen song right after currentIndex and puts that index at the front of
   * queueOrder, so it comes next in shuffled order too.
   */
  @Override
  public void onPlayNext() {
    Song selectedSong = songs.get(selectedPosition);
    if (selectedSong.getId() == PlaybackQueue.playingSongId) {
      ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
      return;
    }

    // remove the song from the queue if it is already there
    for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
      if (PlaybackQueue.songs.get(i).getId() == selectedSong.getId()) {
        // Example: with currentIndex 4 and the song found at 2, currentIndex becomes 3 so it still
        // points at the playing song once the entry is removed.
        if (i < PlaybackQueue.currentIndex) {
          PlaybackQueue.currentIndex--;
        }
        PlaybackQueue.removeSong(i);
      }
    }

    // Example: with currentIndex 3, the song goes in at index 4 and the songs from there on move
    // up by one.
    PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, selectedSong);

    // update play order
    for (int i = 0; i < PlaybackQueue.queueOrder.size(); i++) {
      // increase position > currentIndex by 1
      int pos = PlaybackQueue.queueOrder.get(i);
      // Order entries above currentIndex move up by one to follow their songs, so 4 becomes 5
      // while 3 and below stay.
      if (pos > PlaybackQueue.currentIndex) {
        PlaybackQueue.queueOrder.set(i, pos + 1);
      }
    }
    PlaybackQueue.queueOrder.add(0, PlaybackQueue.currentIndex + 1);
    activity.resetPanelFragment();
    ToastHelper.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    // Calls showInterstitialAd only when the current millisecond count is even.
    if (System.currentTimeMillis() % 2 == 0) {
      ((MainActivity) requireActivity()).showInterstitialAd();
    }
  }

  /**
   * Appends the song to the queue and its new index to the end of queueOrder; the playing song and
   * songs already queued, matched by id, are refused with a toast.
   */
  @Override
  public void onAddToQueue() {
    Song selectedSong = songs.get(selectedPosition);
    if (selectedSong.getId() == PlaybackQueue.playingSongId) {
      ToastHelper.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
      return;
    }

    for (int i = 0; i < PlaybackQueue.songs.size(); i++) {
      if (PlaybackQueue.songs.get(i).getId() == selectedSong.getId()) {
        ToastHelper.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
        return;
      }
    }
    PlaybackQueue.songs.add(selectedSong);
    PlaybackQueue.queueOrder.add(PlaybackQueue.songs.size() - 1);
    activity.resetPanelFragment();
    ToastHelper.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    if (System.currentTimeMillis() % 2 == 0) {
      ((MainActivity) requireActivity()).showInterstitialAd();
    }
  }

  @Override
  public void onAddToPlaylist() {
    // Passes only the song id; the chooser gets this fragment as its listener.
    PlaylistChooserDialog.newInstance(songs.get(selectedPosition).getId(), this)
        .show(activity.getSupportFragmentManager(), null);
  }

  @Override
  public void onSetAsRingtone() {
    // From API 23 writing system settings needs a runtime grant; without it a dialog offers to
    // open the system screen, and the ringtone is then set from onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System
        .canWrite(getActivity())) {
      androidx.appcompat.app.AlertDialog.Builder builder =
          new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
      builder.setTitle(R.string.title_need_permissions);
      builder.setMessage(R.string.dialog_need_write_setting_permission_msg);
      builder.setPositiveButton(R.string.goto_settings, this::openWriteSettings);
      builder.setNegativeButton(android.R.string.cancel, null);
      builder.show();
    } else {
      IntentHelper.setAsRingtone(requireContext(), songs.get(selectedPosition));
    }
  }

  /**
   * Opens the write-settings screen for this package with request code 33, the code
   * onActivityResult checks.
   */
  private void openWriteSettings(DialogInterface dialog, int whichButton) {
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Uri.parse("package:" + requireActivity().getPackageName()));
    startActivityForResult(intent, 33);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Checks the grant itself rather than resultCode, and range-checks selectedPosition because
    // songs may have been reloaded meanwhile.
    if (requestCode == 33) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.System.canWrite(getActivity())) {
          if (selectedPosition >= 0 && selectedPosition < songs.size()) {
            IntentHelper.setAsRingtone(requireContext(), songs.get(selectedPosition));
          }
        } else {
          Toast.makeText(getActivity(),
              getResources().getString(R.string.write_settings_permission_denied),
              Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @Override
  public void onSend() {
    IntentHelper.shareFile(getActivity(), songs.get(selectedPosition).getPath());
  }

  @Override
  public void onDetails() {
    Song selectedSong = songs.get(selectedPosition);
    // The body has three lines, artist, album and path, each after a localized label.
    DialogHelper.showMessageDialog(getActivity(), selectedSong.getTitle(),
        getString(R.string.artist)
            + ": "
            + selectedSong.getArtist()
            + "\n"
            + getString(R.string.album)
            + ": "
            + selectedSong.getAlbum()
            + "\n"
            + getString(R.string.path)
            + ": "
            + selectedSong.getPath(),
        null);
  }

  @Override
  public void onRename() {
    showRenameDialog(songs.get(selectedPosition));
  }

  @Override
  public void onDelete() {
    confirmDeleteSong(songs.get(selectedPosition));
  }

  @Override
  public void onCut() { // Start the Ringtone Cutter activity
    // Stops playback if running, then launches the editor with the file path under "file_name" and
    // request code 32, which onActivityResult does not handle; a failure to start it is only
    // logged.
    if (!PlaybackQueue.isStopped) {
      PlaybackController.stop(getActivity());
    }
    String songPath = songs.get(selectedPosition).getPath();
    try {
      Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
      intent.setAction(Intent.ACTION_EDIT);
      intent.putExtra("file_name", songPath);
      startActivityForResult(intent, 32);
      if (activity != null) {
        activity.showInterstitialAd();
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.log("Ringdroid", "Couldn't start editor");
    }
  }

  @Override
  public void onAddToExisting(long playlistId, String playlistName, long songId) {
    DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
        getString(R.string.msg_overwrite),
        () -> overwritePlaylist(playlistId, playlistName, songId));
  }

  /**
   * Clears the playlist by playlistId, then adds the song by playlistName.
   */
  private void overwritePlaylist(long playlistId, String playlistName, long songId) {
    MediaQueries.clearPlaylist(getActivity(), playlistId);
    MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
  }

  @Override
  public void onCreateAndAdd(String playlistName, long songId) {
    // The interstitial step follows only a successful add, and then only on an even millisecond
    // count.
    if (MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId)) {
      if (System.currentTimeMillis() % 2 == 0) {
        ((MainActivity) requireActivity()).showInterstitialAd();
      }
    }
  }

  /**
   * Holds an implicit reference to this fragment and its views; onPreExecute shows only the
   * loading view, and showLoadedSongs hides it and shows the list or the empty view.
   */
  @SuppressLint("StaticFieldLeak")
  private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
    @Override
    protected List<Song> doInBackground(Void... voids) {
      return loadSongsInBackground(voids);
    }

    @Override
    protected void onPostExecute(List<Song> songs) {
      showLoadedSongs(songs);
    }

    @Override
    protected void onPreExecute() {
      loadingView.setVisibility(View.VISIBLE);
      songRecyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
    }

    /**
     * Runs on a worker thread and sets songType from there; types 1, 2, 3, 4, 5 and 8 go to the
     * favorites, history, playlist, artist, album and folder queries, and anything else to all
     * songs as type 7.
     */
    protected List<Song> loadSongsInBackground(Void... voids) {
      List<Song> songList;
      switch (musicListType) {
        case 3:
          songType = 3;
          songList = MediaQueries.getPlaylistSongs(getContext(), songListId);
          break;
        case 4:
          songType = 4;
          songList = MediaQueries.querySongs(getContext(), ARTIST_ID_QUERY + songListId);
          break;
        case 5:
          songType = 5;
          songList = MediaQueries.querySongs(getContext(), ALBUM_ID_QUERY + songListId);
          break;
        case 1:
          songType = 1;
          songList = MediaQueries.getFavoriteSongs(getContext());
          break;
        case 2:
          songType = 2;
          songList = MediaQueries.getHistorySongs(getContext());
          break;
        case 8:
          songType = 8;
          songList = MediaQueries.searchSongsByPath(getContext(), pathFolder);
          break;
        default:
          songType = 7;
          songList = MediaQueries.querySongs(getContext(), null);
      }
      return songList;
    }

    /**
     * Runs on the main thread, so songs and the views are changed only there.
     */
    protected void showLoadedSongs(List<Song> songList) {
      loadingView.setVisibility(View.GONE);
      songs.clear();
      // A null result and an empty result both show the empty view, with songs emptied too.
      if (songList != null && !songList.isEmpty()) {
        songRecyclerView.setVisibility(View.VISIBLE);
        songs.addAll(songList);
      } else {
        emptyView.setVisibility(View.VISIBLE);
      }
      songAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The background step only records the position; all queue changes happen in onPostExecute on
   * the main thread, after the progress dialog is shown.
   */
  @SuppressLint("StaticFieldLeak")
  private class PrepareSongTask extends AsyncTask<Integer, Void, Void> {
    ProgressDialog prepareDialog;
    int position = 0;

    @Override
    protected Void doInBackground(Integer... integers) {
      position = integers[0];
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      // The queue is filled before onPlaybackReady so PlaybackController.play runs against the new
      // queue.
      setupPlaybackQueue(position);
      onPlaybackReady(aVoid);
    }

    @Override
    protected void onPreExecute() {
      prepareDialog = ProgressDialogs.create(getActivity(), "Prepare song...");
      prepareDialog.show();
    }

    /**
     * This runs on the main thread, as the other changes of the static queue and of songs do, and
     * fills the queue from songs. playSong has already bounds-checked position.
     */
    protected Void setupPlaybackQueue(Integer... integers) {
      position = integers[0];
      PlaybackQueue.songs.clear();
      PlaybackQueue.songs.addAll(songs);
      PlaybackQueue.queueListId = songListId;
      PlaybackQueue.queuePathFolder = pathFolder;
      // isStopped stays false here and is never set back to true in this file.
      PlaybackQueue.isStopped = false;
      PlaybackQueue.queueSongType = songType;
      PlaybackQueue.currentIndex = position;
      PlaybackQueue.playingSongId = songs.get(position).getId();
      return null;
    }

    /**
     * Dismisses the dialog if still showing, marks the tapped row as playing, then starts playback
     * through PlaybackController.play.
     */
    protected void onPlaybackReady(Void aVoid) {
      if (prepareDialog.isShowing()) {
        prepareDialog.dismiss();
      }
      songAdapter.updatePlaying(position);
      PlaybackController.play(getActivity());
    }
  }
}
