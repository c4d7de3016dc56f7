/*
 * Shows a list of videos, either all of them or the watch history when listType is 2. The list is
 * loaded by a background AsyncTask and narrowed by the current search query. Tapping an item
 * pauses music playback, moves the video's id to the front of the history preference, and opens
 * VPlayerActivity. The "more" button stores selectedPosition and opens VideoActionDialog, whose
 * detail, share, rename and delete callbacks all read videos at that index. Renames and deletes
 * also update the media store, the saved last-played video, and the VideoHomeFragment found in
 * content_layout, so its other pages reload.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.adapter.VideoAdapter;
import com.tellevik.play.video.music.exoplayer.VPlayerActivity;
import com.tellevik.play.video.music.model.VideoItem;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.FileUriHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaScanner;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * listType is kept in the arguments, so a fragment the system re-creates keeps its type.
 */
public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    private List<VideoItem> videos;
    private VideoAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private int selectedPosition;
    /**
     * Kept so that each reload in onPostExecute re-applies the active search to the fresh list.
     */
    private String searchQuery = "";
    /**
     * Looked up once in onViewCreated and used only by the scroll listener; the click, rename and
     * delete paths look the content fragment up again each time.
     */
    private Fragment contentFragment;
    /**
     * Only 0 and 2 are tested here: 0 makes scrolling clear the home search focus, and 2 selects
     * the history source and its empty message.
     */
    private int listType = 0; // 2 = history

    public static VideoListFragment newInstance(int type) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("list_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listType = requireArguments().getInt("list_type");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.text_no_item);
        if (listType == 2) {
            emptyView.setText(R.string.msg_no_history);
        }
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh reruns the same background load as the first display.
        refreshLayout.setOnRefreshListener(this::loadVideos);

        contentFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        recyclerView = view.findViewById(R.id.rv_videos);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change in the all-videos list takes focus away from the home
                // search field.
                if (listType == 0) {
                    if (contentFragment instanceof VideoHomeFragment) {
                        ((VideoHomeFragment) contentFragment).clearSearchFocus();
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                final SharedPreferences preferences = IntentHelper.getPreferences(requireContext());
                // The play-last button is shown while the last item is off screen. For example,
                // with 30 videos and item 29 visible, false is passed and the button is hidden.
                if (preferences.getBoolean("play_last_video", false)) {
                    int lastItemPosition = videos.size() - 1;
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (contentFragment instanceof VideoHomeFragment) {
                        ((VideoHomeFragment) contentFragment).updatePlayLastButton(lastVisiblePosition != lastItemPosition);
                    }
                }
            }
        });

        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                // Music is paused and the playing type preference set to 0 before the video opens;
                // both happen even if the position check below then returns.
                if (!PlaybackQueue.isStopped) {
                    PlaybackController.pause(getContext());
                }
                IntentHelper.getPreferences(getContext()).edit()
                        .putInt("pref_playing_type", 0).apply();
                if (position >= videos.size() || position < 0) {
                    return;
                }
                VideoItem video = videos.get(position);
                // The id followed by a comma is the format of one history entry.
                addToHistory(video.getId() + ",");
                // The history list reloads itself. Other lists ask the home fragment to reload the
                // other video list.
                if (listType == 2) {
                    // Reloading the history list here shows the tapped video moved to the top.
                    loadVideos();
                } else {
                    Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                    if (fragment instanceof VideoHomeFragment) {
                        ((VideoHomeFragment) fragment).refreshOtherPage(listType);
                    }
                }

                final Intent intent = new Intent(getActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getTitle());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                VideoActionDialog dialog = VideoActionDialog.newInstance(VideoListFragment.this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);
        // Shows the spinner at once; onPostExecute turns it off when the first load finishes.
        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * Keeps the history as comma-separated ids, newest first, with no repeats and at most 20
     * entries. For example, with history "7,12,3," adding "12," pads to ",7,12,3,", replaces
     * ",12," with "," to give "7,3,", and stores "12,7,3,".
     */
    private void addToHistory(String newVideoId) {
        final SharedPreferences preferences = IntentHelper.getPreferences(requireContext());
        String history = preferences.getString("pref_list_history_video", "");
        if (!"".equals(history)) {
            // match whole entries only, so that "12," does not hit "112,"
            String padded = "," + history;
            history = padded.contains("," + newVideoId) ? padded.replace("," + newVideoId, ",").substring(1) : history;
            newVideoId += history;
        }
        // split drops the trailing empty piece, so 21 stored ids give 21 elements, and only the
        // first 20 are written back, each followed by a comma.
        String[] ids = newVideoId.split(",");
        if (ids.length > 20) {
            StringBuilder newList = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                newList.append(ids[i] + ",");
            }
            newVideoId = newList.toString();
        }
        preferences.edit().putString("pref_list_history_video", newVideoId).apply();
    }

    void loadVideos() {
        // Runs on the shared thread pool rather than the default serial executor, so this load
        // does not wait behind other AsyncTasks.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<VideoItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The empty text is hidden while loading; onPostExecute shows it again only if nothing
            // is left after filtering.
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<VideoItem> doInBackground(Void... v) {
            List<VideoItem> list;
            if (listType == 2) {
                // The history source is read by MediaScanner, which receives only the context,
                // while every other list type loads all videos.
                list = MediaScanner.getHistoryVideos(getContext());
            } else {
                list = MediaScanner.getAllVideos(getContext());
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<VideoItem> list) {
            // videos and the adapter both receive the new list on the UI thread, then the search
            // filter is applied.
            videos.clear();
            videos.addAll(list);
            adapter.setVideos(list);
            adapter.filter(searchQuery);
            // videos is the adapter's shown list, so this checks the results of the filter above.
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    void filter(String query) {
        // Stored first so a later reload filters with the same query.
        searchQuery = query;
        adapter.filter(query);

        // When adapter.getItemCount() is positive the list is shown and the empty text hidden. Otherwise the
        // whole refresh layout is hidden.
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            recyclerView.scrollToPosition(0);
            emptyView.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetail() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);

        // Builds a three-line message of title, formatted duration and path for the selected
        // video.
        VideoItem videoItem = videos.get(selectedPosition);
        StringBuilder details = new StringBuilder();
        details.append(getString(R.string.title) + ": " + videoItem.getTitle() + "\n");
        details.append(getString(R.string.duration) + ": " + IntentHelper.formatDuration(videoItem.getDuration()) + "\n");
        details.append(getString(R.string.path) + ": " + videoItem.getPath());
        builder.setMessage(details.toString());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        final VideoItem videoItem = videos.get(selectedPosition);

        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The read-permission flag lets the receiving app open the content URI made by
        // FileUriHelper rather than a raw file path.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final File sharingFile = new File(videoItem.getPath());
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getUriForFile(getContext(), sharingFile));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String fileName = videos.get(selectedPosition).getTitle();
        // Prefills the dialog without the extension; for example, "clip.mp4" becomes "clip". The
        // idx > 0 test keeps a name such as ".hidden" whole.
        final int idx = fileName.lastIndexOf(".");
        fileName = idx > 0 ? fileName.substring(0, idx) : fileName;
        DialogHelper.showInputDialog(getContext(), getString(R.string.rename),
                fileName, getString(R.string.msg_video_title_empty), newName ->
                        applyRename(newName));
    }

    private void applyRename(String newName)
    {
        // Leading and trailing spaces are dropped, so a name of only spaces is rejected with the
        // empty-title toast.
        newName = newName.trim();
        if (TextUtils.isEmpty(newName)) {
            ToastHelper.show(getActivity(),
                    R.string.msg_video_title_empty,
                    Toast.LENGTH_SHORT);
        } else {
            doRename(newName);
        }
    }
    
    private void doRename(String newName) {
        VideoItem videoItem = videos.get(selectedPosition);
        String oldPath = videoItem.getPath();
        // The old extension, dot included, is kept. For example, "/sd/Movies/clip.mp4" renamed to
        // "trip" gives "/sd/Movies/trip.mp4". A file name without a dot has none.
        int dot = oldPath.lastIndexOf(".");
        String extension = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/"))
                + "/" + newName + extension;
        // The duplicate check ignores case and covers only the videos in this list; the exists()
        // test below covers files on disk that are not in it.
        for (VideoItem video : videos) {
            if (newPath.equalsIgnoreCase(video.getPath())) {
                ToastHelper.show(getActivity(),
                        R.string.msg_file_path_exist,
                        Toast.LENGTH_SHORT);
                return;
            }
        }

        // If a file already has the new path or renameTo returns false, nothing else is changed.
        boolean success = !new File(newPath).exists() && new File(oldPath).renameTo(new File(newPath));
        if (success) {
            // The title keeps the extension, for example "trip.mp4", while last_video_title below
            // is given the bare "trip".
            videoItem.setTitle(newName + extension);
            videoItem.setPath(newPath);
            // The media store row is updated with the new title and path under the same id.
            MediaScanner.updateVideo(requireContext(),
                    videoItem.getTitle(), videoItem.getPath(), videoItem.getId());
            adapter.updateVideo(selectedPosition, videoItem);
            adapter.notifyDataSetChanged();

            SharedPreferences preferences = IntentHelper
                    .getPreferences(requireContext());
            // If the renamed file was the saved last-played video, the saved path and title follow
            // it so play-last still finds the file.
            if (oldPath.equals(preferences.
                    getString("last_video_path", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newName);
                editor.apply();
            }

            Fragment fragment = requireActivity()
                    .getSupportFragmentManager().findFragmentById(R.id.content_layout);
            // The home fragment reloads its other page so that page shows the new name.
            if (fragment instanceof VideoHomeFragment) {
                ((VideoHomeFragment)fragment).refreshOtherPage(listType);
            }
            
            ToastHelper.show(getActivity(),
                    R.string.rename_video_success,
                    Toast.LENGTH_SHORT);
        } else
            ToastHelper.show(getActivity(),
                    R.string.rename_video_fail,
                    Toast.LENGTH_SHORT);
    }

    @Override
    public void onDelete() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.msg_confirm_delete_video);
        builder.setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> deleteVideo(dialog, which));
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.show();
    }

    private void deleteVideo(DialogInterface dialog, int which) {
        // Works on the video at selectedPosition; a file that is already missing counts as
        // deleted, and only its media store record is then removed.
        final VideoItem videoItem = videos.get(selectedPosition);
        final File file = new File(videoItem.getPath());

        boolean fileDeleted = true;
        if (file.exists()) {
            fileDeleted = file.delete();
            if (!fileDeleted) {
                ToastHelper.show(getContext(),
                        getString(R.string.msg_delete_video_failed),
                        Toast.LENGTH_SHORT);
            }
        }

        if (fileDeleted) {
            // The row leaves the list only when the media store reports at least one deleted row;
            // otherwise a failure toast is shown even though the file may already be gone.
            long deletedRows = MediaScanner.deleteVideo(getContext(), videoItem.getId());
            if (deletedRows > 0) {
                adapter.removeVideo(videoItem);
                // Assumes the adapter's index for this video equals selectedPosition.
                adapter.notifyItemRemoved(selectedPosition);

                Fragment fragment = requireActivity()
                        .getSupportFragmentManager().findFragmentById(R.id.content_layout);
                // Folders are refreshed as well, since a deleted video changes the folder
                // contents.
                boolean refreshHome = fragment instanceof VideoHomeFragment;
                if (refreshHome) {
                    ((VideoHomeFragment) fragment).refreshFolders();
                    ((VideoHomeFragment) fragment).refreshOtherPage(listType);
                }

                SharedPreferences preferences = IntentHelper
                        .getPreferences(requireContext());
                // If the deleted video was the saved last-played one, play-last is switched off
                // and its button hidden, so it cannot point at a missing file.
                if (videoItem.getPath().equals(preferences
                        .getString("last_video_path", ""))) {
                    if (refreshHome) {
                        ((VideoHomeFragment) fragment).hidePlayLastButton();
                    }
                    preferences.edit().putBoolean(
                            "play_last_video", false).apply();
                }

                ToastHelper.show(getContext(),
                        getString(R.string.msg_delete_video_success),
                        Toast.LENGTH_SHORT);
            }
            else {
                ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }
}
