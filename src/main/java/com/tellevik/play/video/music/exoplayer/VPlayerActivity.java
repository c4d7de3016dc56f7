/*
 * onCreate reads the extras, wires the buttons and seek bar, and starts an asynchronous prepare;
 * the surface callbacks attach or detach the display independently of that. onPrepared fills in
 * the duration, seeks to the start position, starts playback and begins a progress loop that
 * reposts itself on the main-thread handler every half second while the video plays. isPrepared
 * gates every call that needs a prepared player. The dialogs call back into this activity, which
 * reapplies their settings. onPause pauses and records the position, and onDestroy cancels pending
 * callbacks before releasing the player.
 */
package com.tellevik.play.video.music.exoplayer;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.fragment.PitchSpeedDialog;
import com.tellevik.play.video.music.fragment.PlaybackSpeedDialog;
import com.tellevik.play.video.music.fragment.VideoTimerDialog;
import com.tellevik.play.video.music.util.DisplayUtils;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.ToastHelper;

import java.io.IOException;

/**
 * Plays the video at the "video_path" extra with a MediaPlayer on a SurfaceView, from the
 * "last_video_time" extra when given. When it leaves, it saves the video and its position as the
 * last video, which VideoHomeFragment's play-last button resumes. Hosts the speed, pitch and timer
 * dialogs; the timer closes the player when it runs out.
 */
public class VPlayerActivity extends AppCompatActivity implements SurfaceHolder.Callback,
        PlaybackSpeedDialog.OnSpeedChangedListener, PitchSpeedDialog.PitchChangedListener,
        VideoTimerDialog.OnTimerChangedListener {

    /**
     * Milliseconds between refreshes of the seek bar and time label while playing.
     */
    private static final long PROGRESS_INTERVAL = 500L;

    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared and cleared in onDestroy; calls such as seekTo, start or
     * getCurrentPosition are made only while it is true.
     */
    private boolean isPrepared = false;
    private String videoName;
    private String videoPath;
    /**
     * Position in milliseconds to resume at once prepared; until then it also stands for the
     * current position when that is saved.
     */
    private long startTime;
    /**
     * Both come from the stored settings at start and are replaced by the dialogs' callbacks.
     */
    private float playbackSpeed;
    private float pitch;

    private Button playPauseButton;
    private SeekBar durationSeekBar;
    private TextView currentDurationText;
    private TextView durationText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks can find the exact instance that was posted.
     */
    private final Runnable progressUpdater = this::updateProgress;
    private final Runnable timerFinisher = this::finish;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vplayer);

        videoName = getIntent().getStringExtra("video_name");
        videoPath = getIntent().getStringExtra("video_path");
        startTime = getIntent().getLongExtra("last_video_time", 0L);
        if (savedInstanceState != null) {
            // After a recreation the saved position wins over the extra, so a video that started
            // from 1:00 and reached 5:00 resumes at 5:00.
            startTime = savedInstanceState.getLong("last_video_time", startTime);
        }
        playbackSpeed = DisplayUtils.getPlaybackSpeed(this);
        pitch = DisplayUtils.getPitch(this);

        ((TextView) findViewById(R.id.title)).setText(videoName);
        playPauseButton = findViewById(R.id.btn_play_pause);
        durationSeekBar = findViewById(R.id.seek_bar_duration);
        currentDurationText = findViewById(R.id.text_current_duration);
        durationText = findViewById(R.id.text_duration);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        findViewById(R.id.btn_speed).setOnClickListener(v ->
                PlaybackSpeedDialog.newInstance().show(getSupportFragmentManager(), "speed"));
        findViewById(R.id.btn_pitch).setOnClickListener(v ->
                PitchSpeedDialog.newInstance().show(getSupportFragmentManager(), "pitch"));
        findViewById(R.id.btn_timer).setOnClickListener(v ->
                new VideoTimerDialog().show(getSupportFragmentManager(), "timer"));
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags update the label here; updateProgress sets the label itself when it
                // moves the bar.
                if (fromUser) {
                    currentDurationText.setText(IntentHelper.formatDuration(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The player seeks once, when the thumb is released, not on every step of the
                // drag; drags before prepare are ignored.
                if (isPrepared) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
            }
        });

        SurfaceView surfaceView = findViewById(R.id.video_surface);
        // The display is attached in surfaceCreated, which can come before or after the player is
        // prepared.
        surfaceView.getHolder().addCallback(this);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        // At the end of the video the button turns back to play, and the progress loop sees the
        // stopped player and ends.
        mediaPlayer.setOnCompletionListener(mp -> updatePlayPauseButton());
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            ToastHelper.show(this, R.string.vplayer_cannot_play, Toast.LENGTH_SHORT);
            // A video that cannot be played is not saved as the last video.
            videoPath = null;
            finish();
        }

        // The timer counts from the activity's start, whether or not the video ever plays.
        scheduleTimer();
    }

    private void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        int duration = mp.getDuration();
        durationSeekBar.setMax(duration);
        durationText.setText(IntentHelper.formatDuration(duration));
        // A start position outside the video is ignored: with startTime 90000 and a 60000 ms
        // video, playback starts at 0.
        if (startTime > 0 && startTime < duration) {
            mp.seekTo((int) startTime);
        }
        mp.start();
        // Speed and pitch are applied after start, so applyPlaybackParams sees a playing player
        // and does not pause it.
        applyPlaybackParams();
        updatePlayPauseButton();
        updateProgress();
    }

    private void togglePlayPause() {
        if (!isPrepared) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePlayPauseButton();
        updateProgress();
    }

    private void updatePlayPauseButton() {
        playPauseButton.setText(isPrepared && mediaPlayer.isPlaying() ? R.string.vplayer_pause : R.string.vplayer_play);
    }

    private void updateProgress() {
        // Any pending run is dropped first, so calls from the button, onPrepared and the loop
        // never leave two loops running.
        handler.removeCallbacks(progressUpdater);
        if (!isPrepared) {
            return;
        }
        int position = mediaPlayer.getCurrentPosition();
        durationSeekBar.setProgress(position);
        currentDurationText.setText(IntentHelper.formatDuration(position));
        // The loop reposts itself only while playing; once playback stops, the loop ends and the
        // button returns to play.
        if (mediaPlayer.isPlaying()) {
            handler.postDelayed(progressUpdater, PROGRESS_INTERVAL);
        } else {
            updatePlayPauseButton();
        }
    }

    /**
     * A non-zero speed makes a paused MediaPlayer play, so a paused video is paused again.
     */
    private void applyPlaybackParams() {
        // PlaybackParams needs API 23; older devices play at normal speed and pitch.
        if (!isPrepared || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The state is read before the call, because setting a speed can start a paused player.
        boolean playing = mediaPlayer.isPlaying();
        try {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed).setPitch(pitch));
        } catch (IllegalArgumentException | IllegalStateException e) {
            // A rejected speed or pitch leaves the earlier params in force and skips the pause
            // step.
            return;
        }
        if (!playing) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onSpeedChanged(float speed) {
        playbackSpeed = speed;
        applyPlaybackParams();
    }

    @Override
    public void onPitchChanged(float pitch) {
        this.pitch = pitch;
        applyPlaybackParams();
    }

    @Override
    public void onTimerChanged() {
        scheduleTimer();
    }

    /**
     * Closes the player when the countdown started at pref_video_start_timer has run out. A timer
     * that ran out before the player opened is not counted.
     */
    private void scheduleTimer() {
        // Any earlier timer is cancelled first, so a change made in the dialog replaces it instead
        // of adding a second one.
        handler.removeCallbacks(timerFinisher);
        SharedPreferences preferences = IntentHelper.getPreferences(this);
        if (!preferences.getBoolean("pref_enable_video_timer", false)) {
            return;
        }
        long timerStart = preferences.getLong("pref_video_start_timer", 0L);
        // Countdown length minus the time since it started: a 30-minute countdown started 10
        // minutes ago leaves 1,800,000 - 600,000 = 1,200,000 ms.
        long remaining = preferences.getInt("pref_video_time_countdown", 0) * 60_000L
                - (System.currentTimeMillis() - timerStart);
        // A start of 0 means no countdown was started.
        if (timerStart > 0 && remaining > 0) {
            handler.postDelayed(timerFinisher, remaining);
        }
    }

    private long getPosition() {
        // Before prepare the requested start is reported, so leaving early does not lose the
        // resume point.
        return isPrepared ? mediaPlayer.getCurrentPosition() : startTime;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isPrepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            updatePlayPauseButton();
        }
        handler.removeCallbacks(progressUpdater);
        // Nothing is saved after a video failed to load, because onCreate cleared the path.
        if (videoPath == null) {
            return;
        }
        IntentHelper.getPreferences(this).edit()
                .putString("last_video_path", videoPath)
                .putString("last_video_title", videoName)
                .putLong("last_video_time", getPosition())
                .putBoolean("play_last_video", true)
                .apply();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back and prefers it over the intent extra.
        outState.putLong("last_video_time", getPosition());
    }

    @Override
    protected void onDestroy() {
        // All pending progress and timer runs are dropped before release, so none of them touches
        // the released player.
        handler.removeCallbacksAndMessages(null);
        isPrepared = false;
        mediaPlayer.release();
        // The surface callbacks test for this null.
        mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Null once onDestroy has released the player.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // The surface can go after onDestroy has released the player.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
