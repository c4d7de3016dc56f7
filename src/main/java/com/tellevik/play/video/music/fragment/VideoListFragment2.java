/*
 * Lists the videos that sit directly inside one folder, with search, pull-to-refresh and per-video
 * actions. The folder path and toolbar title travel in the arguments from newInstance and are read
 * back in onCreate. VideoLoadTask queries MediaScanner on a background thread and refills the
 * adapter on the UI thread, then reapplies the current search query. Tapping a video stops queue
 * playback, records it in the history preference and opens the player. The more button stores
 * selectedPosition before opening VideoActionDialog, whose detail, share, rename and delete
 * callbacks all act on videos.get(selectedPosition). Rename and delete also update the media store
 * and the last-played preferences.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bsoft.core.BannerAdLoader;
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

public class VideoListFragment2 extends Fragment implements VideoActionDialog.VideoActionListener {
    private VideoAdapter adapter;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to the adapter in setupViews; the positions the adapter reports to the listeners are
     * used as indices into this list.
     */
    private List<VideoItem> videos;
    private View emptyView;
    private String title;
    /**
     * Kept so a reload can reapply the active filter; cleared when the search view closes.
     */
    private String searchQuery = "";
    private String folderPath;
    /**
     * Set by onMoreClick and read by every VideoActionDialog callback, so it must be set before
     * the dialog opens.
     */
    private int selectedPosition;

    public static VideoListFragment2 newInstance(String folderPath, String title) {
        VideoListFragment2 fragment = new VideoListFragment2();
        Bundle args = new Bundle();
        args.putString("folder_path", folderPath);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was built without newInstance.
        folderPath = requireArguments().getString("folder_path");
        title = requireArguments().getString("title");
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(@NonNull View view) {
        FrameLayout bannerView = view.findViewById(R.id.admob_banner);
        BannerAdLoader.with(requireContext(), bannerView).setAdUnitId(getString(R.string.banner_ad_id)).load();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(this::loadVideos);
        emptyView = view.findViewById(R.id.text_no_item);
        RecyclerView recyclerView = view.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        videos = new ArrayList<>();
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setListener(new VideoAdapter.VideoActionListener() {
            @Override
            public void onItemClick(int position) {
                if (!PlaybackQueue.isStopped)
                    PlaybackController.stop(getContext());
                // Records playing type 0 in preferences before the video player starts.
                IntentHelper.getPreferences(getContext())
                        .edit()
                        .putInt("pref_playing_type", 0)
                        .apply();
                // A position outside the list returns here without recording history or opening
                // the player.
                if (position >= videos.size() || position < 0) {
                    return;
                }
                VideoItem video = videos.get(position);
                // Each history entry is the id followed by a comma, the format addToHistory
                // expects.
                addToHistory(video.getId() + ",");
                Intent intent = new Intent(requireActivity(), VPlayerActivity.class);
                intent.putExtra("video_name", video.getTitle());
                intent.putExtra("video_path", video.getPath());
                requireActivity().startActivity(intent);
            }

            @Override
            public void onMoreClick(int position) {
                selectedPosition = position;
                VideoActionDialog.newInstance(VideoListFragment2.this)
                        .show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        recyclerView.setAdapter(adapter);
        // The spinner stays on until VideoLoadTask's onPostExecute turns it off.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    /**
     * Stores history as comma-terminated ids, newest first. With history "5,3,8," and "3,", the
     * match on ",3," is removed, giving "5,8,", and the id is put in front: "3,5,8,". An id not
     * yet present is simply prepended, for example "7,5,3,8,". Wrapping both sides in commas stops
     * "3," from matching inside "13,". With empty history the new id is stored alone.
     */
    private void addToHistory(String newVideoId) {
        SharedPreferences preferences = IntentHelper.getPreferences(requireContext());
        String history = preferences.getString("pref_list_history_video", "");
        if (!"".equals(history)) {
            if (("," + history).contains("," + newVideoId)) {
                newVideoId = newVideoId + ("," + history).replace("," + newVideoId, ",").substring(1);
            } else {
                newVideoId += history;
            }
        }
        // split drops the trailing empty string, so the length equals the number of ids.
        String[] ids = newVideoId.split(",");
        // History not exceeding 20 items
        if (ids.length > 20) {
            // Keeps the 20 newest ids and drops the oldest.
            newVideoId = "";
            for (int i = 0; i < 20; i++) {
                newVideoId += ids[i] + ",";
            }
        }
        preferences.edit().putString("pref_list_history_video", newVideoId).apply();
    }

    private void loadVideos() {
        // Runs on the shared thread pool, so it does not wait behind other serial AsyncTasks.
        new VideoLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(@NonNull View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_list_video);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });
        // Returning false from onSearchClosed lets the SearchView finish its own close after the
        // stored query is reset.
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    private void onNavigationClick(View view) {
        // The back arrow first collapses an open search; it leaves the screen only when search is
        // already collapsed.
        if (!closeSearch()) {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private boolean onSearchClosed() {
        searchQuery = "";
        return false;
    }

    private void filterVideos(String query) {
        searchQuery = query;
        adapter.filter(query);
        // The empty view replaces the list when the filter leaves no items.
        if (adapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.clearFocus();
    }

    @Override
    public void onDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        VideoItem video = videos.get(selectedPosition);
        // Duration text comes from IntentHelper.formatDuration; title and path are shown as
        // stored.
        String content = getString(R.string.title) + ": " + video.getTitle() + "\n" +
                getString(R.string.duration) + ": " + IntentHelper.formatDuration(video.getDuration()) + "\n" +
                getString(R.string.path) + ": " + video.getPath();
        builder.setMessage(content);
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        VideoItem video = videos.get(selectedPosition);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // The read grant lets the receiving app open the content URI built by FileUriHelper.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getUriForFile(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String name = videos.get(selectedPosition).getTitle();
        // Pre-fills the dialog without the extension: "clip.mp4" becomes "clip". index > 0 keeps a
        // name such as ".hidden" whole.
        int index = name.lastIndexOf(".");
        if (index > 0) {
            name = name.substring(0, index);
        }
        DialogHelper.showInputDialog(getContext(), getString(R.string.rename), name, getString(R.string.msg_video_title_empty),
                VideoListFragment2.this::validateAndRename);
    }

    private void validateAndRename(String newName) {
        // Surrounding spaces are trimmed, and a blank name shows a toast instead of renaming.
        newName = newName.trim();
        if (TextUtils.isEmpty(newName)) {
            ToastHelper.show(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
        } else {
            renameFile(newName);
        }
    }

    /**
     * Keeps the old extension and folder. For example, "/sd/Movies/a.mp4" renamed to "b" gives
     * "/sd/Movies/b.mp4". Clashes are checked without regard to case against the listed videos; a
     * file already at the new path fails the rename.
     */
    private void renameFile(String newName) {
        VideoItem video = videos.get(selectedPosition);
        String videoPath = video.getPath();
        int dot = videoPath.lastIndexOf(".");
        // A dot counts only when it falls after the last slash, so "/sd/my.dir/file" gets an empty
        // extension.
        String extension = dot > videoPath.lastIndexOf("/") ? videoPath.substring(dot) : "";
        String newPath = videoPath.substring(0, videoPath.lastIndexOf("/")) + "/" + newName + extension;
        for (VideoItem item : videos) {
            if (newPath.equalsIgnoreCase(item.getPath())) {
                ToastHelper.show(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        File oldFile = new File(videoPath);
        File newFile = new File(newPath);
        // An existing target short-circuits the rename, so a file not listed here is never
        // overwritten.
        boolean renameSuccess = !newFile.exists() && oldFile.renameTo(newFile);
        if (renameSuccess) {
            video.setTitle(newName + extension);
            video.setPath(newPath);
            // Pushes the new title and path into the media store under the same id so later scans
            // return the renamed file.
            MediaScanner.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.updateVideo(selectedPosition, video);
            adapter.notifyDataSetChanged();

            SharedPreferences preferences = IntentHelper.getPreferences(requireContext());
            if (videoPath.equals(preferences.getString("last_video_path", ""))) { // true if this is the last played video
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                // The saved title is the new name without its extension, while the list item's
                // title keeps it.
                editor.putString("last_video_title", newName);
                editor.apply();
            }

            ToastHelper.show(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, VideoListFragment2.this::onDeleteConfirmed)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        VideoItem video = videos.get(selectedPosition);
        boolean fileDeleted = false;
        File videoFile = new File(video.getPath());
        // A file that is already missing counts as deleted, so its media store entry is still
        // removed.
        if (videoFile.exists()) {
            if (videoFile.delete()) {
                fileDeleted = true;
            } else {
                ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        } else {
            fileDeleted = true;
        }
        if (fileDeleted) {
            long deletedRows = MediaScanner.deleteVideo(getContext(), video.getId());
            // The list changes only when MediaScanner reports at least one removed row; zero rows
            // leads to the failure toast.
            if (deletedRows > 0) {
                adapter.removeVideo(video);
                adapter.notifyItemRemoved(selectedPosition);

                SharedPreferences preferences = IntentHelper.getPreferences(requireContext());
                if (video.getPath().equals(preferences.getString("last_video_path", ""))) { // true if this is the last played video
                    // Clearing the flag means the home screen's play-last button hides on its next
                    // resume.
                    preferences.edit().putBoolean("play_last_video", false).apply();
                }

                ToastHelper.show(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
            } else {
                ToastHelper.show(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
            }
        }
    }

    public boolean closeSearch() {
        if (searchView.isIconified()) {
            return false;
        } else {
            // Collapses the expanded search and reports true; when search is already iconified the
            // method returns false and does nothing.
            searchView.onActionViewCollapsed();
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("StaticFieldLeak")
    private class VideoLoadTask extends AsyncTask<Void, Void, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(Void... voids) {
            // The folder query can return files in subfolders too. With folder "/sd/Movies",
            // "/sd/Movies/a.mp4" leaves "a.mp4" and is kept, while "/sd/Movies/x/b.mp4" leaves
            // "x/b.mp4" and is dropped.
            List<VideoItem> allVideos = MediaScanner.getVideos(getContext(), folderPath);
            List<VideoItem> folderVideos = new ArrayList<>();
            for (VideoItem item : allVideos) {
                String path = item.getPath().replace(folderPath + "/", "");
                if (!path.contains("/")) {
                    folderVideos.add(item);
                }
            }
            return folderVideos;
        }

        @Override
        protected void onPostExecute(List<VideoItem> folderVideos) {
            // The adapter's lists change on the UI thread, which reads them.
            adapter.clear();
            for (VideoItem item : folderVideos) {
                adapter.addVideo(item);
            }
            // Reapplies the stored query so a refresh keeps the current search results.
            adapter.filter(searchQuery);
            swipeRefresh.setRefreshing(false);
        }
    }
}
