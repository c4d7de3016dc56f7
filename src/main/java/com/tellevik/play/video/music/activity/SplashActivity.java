package com.tellevik.play.video.music.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bsoft.core.g;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Applies the saved language and requires the storage permissions. It prepares the playback queue,
 * then opens MainActivity once both the init delay and the ad result are in.
 */
public class SplashActivity extends AppCompatActivity {

    private boolean adReady = false;
    private boolean navigateWhenReady = false;
    /**
     * The interstitial is shown only while this flag is true, that is, between onStart and onStop.
     */
    private boolean isStarted = true;
    private InterstitialAd interstitialAd;
    private static final int PERMISSION_REQUEST_CODE = 1111;

    /**
     * Android lifecycle
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String language = IntentHelper.getPreferences(this).getString("pref_language", Locale.getDefault().getLanguage());
        // The saved language defaults to the device language and is lowercased before use. Only
        // this activity's resources are updated here.
        Locale locale = new Locale(language.toLowerCase());
        Locale.setDefault(locale);
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        // With ads off, or on the very first launch, adReady starts true and interstitialAd stays
        // null. Navigation then does not wait, and no ad is shown.
        if (!IntentHelper.shouldShowAds(this)) {
            adReady = true;
        } else {
            SharedPreferences preferences = IntentHelper.getPreferences(this);
            if (preferences.getBoolean("pref_first_launch", true)) {
                preferences.edit().putBoolean("pref_first_launch", false).apply();
                // set ad is ready to skip ad for the first time
                adReady = true;
            } else {
                initAds();
            }
        }
        checkPermissions();
    }

    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_ad_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        // Both callbacks set adReady, so either ad outcome releases navigation if onInitFinished has
        // already asked for it.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adReady = true;
                // The two flags form a handshake: whichever of onInitFinished and these callbacks
                // runs second opens MainActivity. Both run on the main thread, so this happens
                // once.
                if (navigateWhenReady)
                    openMainActivity();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adReady = true;
                if (navigateWhenReady)
                    openMainActivity();
            }
        });
    }

    private void checkPermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    new InitTask(SplashActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // If permissions are refused, a dialog is shown. Its result comes back with
                    // PERMISSION_REQUEST_CODE and triggers a fresh check. Its button closes the
                    // splash.
                    g.a(SplashActivity.this, PERMISSION_REQUEST_CODE,
                            (dialog, which) -> onPermissionDenied(dialog, which));
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // The request continues without showing any explanation first.
                token.continuePermissionRequest();
            }

            private void onPermissionDenied(DialogInterface dialog, int which) {
                dialog.cancel();
                SplashActivity.this.finish();
            }
        }).check();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.isStarted = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            checkPermissions();
        }
    }

    private void onInitFinished() {
        navigateWhenReady = true;

        // if ad is ready, go to main activity
        if (adReady) {
            openMainActivity();
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // Forwards the expanded-panel action so that MainActivity opens with the player expanded.
        if (getIntent() != null && MainActivity.EXPANDED_PANEL_ACTION.equals(getIntent().getAction())) {
            intent.setAction(MainActivity.EXPANDED_PANEL_ACTION);
        }
        startActivity(intent);

        // if ad is loaded, show it
        if (isStarted && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        finish();
    }

    /**
     * Initialize the application:
     * - verify the current item of the playlist
     * - start the playback service when there is a playlist to play
     */
    private static class InitTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<SplashActivity> activityRef;

        InitTask(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /*
        Check if current item exists in current playlist
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Assumes currentIndex is valid whenever the playlist is non-empty. If the current
            // file is missing, it is removed and the queue is saved. The index then becomes 0 and
            // the playlist is reloaded, or -1 if the queue is now empty, in which case the final
            // return also loads it. The task returns true only when a load succeeded. An existing
            // current file gives false.
            if (!PlaybackQueue.songs.isEmpty()) {
                // check current item exists
                if (!(new File(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getPath())).exists()) {
                    PlaybackQueue.songs.remove(PlaybackQueue.currentIndex);
                    PlaybackController.saveQueue(activityRef.get());

                    if (PlaybackQueue.songs.isEmpty()) {
                        PlaybackQueue.currentIndex = -1;
                    } else {
                        PlaybackQueue.currentIndex = 0;
                        // current file does not exist, reload the playlist to prepare for next playback
                        return MediaQueries.restorePlaybackState(activityRef.get());
                    }
                }
            }
            // if media playlist is empty, load to prepare for next playback
            return PlaybackQueue.songs.isEmpty() && MediaQueries.restorePlaybackState(activityRef.get());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            startServiceIfReady(result);
        }

        protected void startServiceIfReady(Boolean result) {
            // The init action is sent only after a successful load. The 200 ms delay below runs in
            // every case, so navigation never depends on the load result.
            if (activityRef.get() != null && result) {
                Intent playbackIntent = new Intent(activityRef.get(), PlaybackService.class);
                playbackIntent.setAction("action_init_player");
                activityRef.get().startService(playbackIntent);
            }

            new Handler().postDelayed(SplashActivity.InitTask.this::onDelayFinished, 200L);
        }

        private void onDelayFinished() {
            if (activityRef.get() != null) {
                activityRef.get().onInitFinished();
            }
        }
    }
}
