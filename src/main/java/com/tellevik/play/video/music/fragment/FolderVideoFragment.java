/*
 * Lists the device's video folders in a pull-to-refresh list and opens a folder's video list on
 * tap. onViewCreated builds the adapter over the shared folders list, shows the spinner and starts
 * the first load. Each load scans on the thread pool, then on the main thread refills that same
 * list in place and notifies the adapter. The empty-state text is hidden when a load starts and
 * shown only when the result is empty.
 */
package com.tellevik.play.video.music.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.adapter.FolderAdapter;
import com.tellevik.play.video.music.model.Folder;
import com.tellevik.play.video.music.util.MediaScanner;

import java.util.ArrayList;
import java.util.List;

public class FolderVideoFragment extends Fragment {

    private FolderAdapter folderAdapter = null;
    private SwipeRefreshLayout refreshLayout;
    /**
     * This exact instance is given to the adapter; loads only clear and refill it, so the adapter
     * always sees the current data.
     */
    private List<Folder> folders = null;
    private TextView emptyText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyText = view.findViewById(R.id.text_no_item);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        // A pull sets the spinner itself before calling loadFolders; the startup load sets it by
        // hand below.
        refreshLayout.setOnRefreshListener(this::loadFolders);

        folders = new ArrayList<>();

        folderAdapter = new FolderAdapter(requireActivity(), folders, this::openFolder);

        RecyclerView recyclerView = view.findViewById(R.id.rv_folders);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(folderAdapter);

        // Needed because calling loadFolders directly does not show the spinner on its own.
        refreshLayout.setRefreshing(true);
        loadFolders();
    }

    private void openFolder(int position) {
        // position is the adapter position and indexes folders directly, since the adapter was
        // built on this same list.
        Folder folder = folders.get(position);

        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_layout, VideoListFragment2.newInstance(folder.getPath(), folder.getName()))
                .addToBackStack(null)
                .commit();

		// show an interstitial on roughly every second folder opened
		if (System.currentTimeMillis() % 2 == 0) {
			((MainActivity) requireActivity()).showInterstitialAd();
		}
    }

    public void loadFolders() {
        // Each call starts a new task on the shared pool, so overlapping refreshes may run side by
        // side and whichever finishes last decides the list contents.
        new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<Folder> doInBackground(Void... params) {
            // Runs off the main thread and returns a fresh list that is applied to the screen in
            // onPostExecute.
            return MediaScanner.getVideoFolders(getContext());
        }

        @Override
        protected void onPostExecute(List<Folder> folderList) {
            super.onPostExecute(folderList);
            // Clearing and adding, rather than assigning a new list, keeps the adapter's reference
            // valid.
            folders.clear();
            folders.addAll(folderList);
            folderAdapter.notifyDataSetChanged();

            if (folders.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            // Stops the spinner whether the load came from a pull or from onViewCreated.
            refreshLayout.setRefreshing(false);
        }
    }

}
