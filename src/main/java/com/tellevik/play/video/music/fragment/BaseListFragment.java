/*
 * Base for list screens that load their items off the main thread and offer shuffle, play-next and
 * add-to-queue through ChooseActionDialog. onViewCreated builds the views via initViews, then
 * starts LoadTask, which calls showLoading, loadData and onDataLoaded in that order on the main,
 * background and main threads. Each dialog action starts an ActionTask that shows a progress
 * dialog, fills the shared songs list via loadSongs in the background, then runs handleAction on
 * the main thread. Both tasks hold the fragment weakly and skip their steps once it is gone.
 */
package com.tellevik.play.video.music.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.util.MediaQueries;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements ChooseActionDialog.ChooseActionListener {
    /**
     * Shared between loadSongs, which fills it, and the action handlers, which read it. It is null
     * until onViewCreated.
     */
    protected List<Song> songs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run before LoadTask starts, because the task's onPreExecute calls
        // showLoading, which uses the views.
        initViews(view);

        // A new list is made each time the view is created, before any ActionTask can run.
        songs = new ArrayList<Song>();
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 4105: shuffle, 4097: play next, 4098: add to queue
    private void handleAction(int action) {
        // Codes other than the three listed do nothing.
        switch (action) {
            case 4105:
                shuffleAndPlay();
                break;

            case 4097:
                MediaQueries.playNext(getActivity(), songs);
                break;

            case 4098:
                MediaQueries.addToQueue(getActivity(), songs);
                break;
        }
    }

    @Override
    public void onShuffle() {
        // The song list is loaded first inside the task; the chosen action then runs on it in
        // onPostExecute.
        new ActionTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the same sequence as the first load, including showLoading.
     */
    public void reloadData() {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract void initViews(View root);

    protected abstract void shuffleAndPlay();

    protected abstract void loadSongs();

    protected abstract void showLoading();

    protected abstract void loadData();

    protected abstract void onDataLoaded();

    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep a closed fragment in memory; each step
         * checks for null.
         */
        WeakReference<BaseListFragment> fragmentRef;

        LoadTask(BaseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread, so loadData must not touch views.
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadData();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().onDataLoaded();
            }
        }
    }

    private static class ActionTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;
        ProgressDialog progressDialog;
        /**
         * One of the codes handleAction understands, fixed at construction.
         */
        int action;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (fragmentRef.get() != null) {
                // The progress dialog is created only while the fragment is still referenced.
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadSongs();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Left or rotated meanwhile: the dialog's window and the fragment's activity are gone.
            if (fragmentRef.get() == null || !fragmentRef.get().isAdded()) {
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (fragmentRef.get() != null) {
                fragmentRef.get().handleAction(action);
            }
        }
    }
}
