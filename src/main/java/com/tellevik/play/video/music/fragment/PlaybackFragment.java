/*
 * Shows the now-playing screen for the song at PlaybackQueue.currentIndex: its album art, or a
 * native ad when there is no art, plus a background that spins while playback runs, and buttons
 * for like, equalizer, volume, add to playlist, share and a store link. Most actions read the
 * static PlaybackQueue state at the moment they run and do nothing when the index is outside the
 * song list. Favorites are kept in preferences under "pref_list_favorites" as ids, each followed
 * by a comma. prefs must be set in onCreate and the views bound in initViews before the cover,
 * like or click code runs. Several actions cast the host activity to MainActivity.
 */
package com.tellevik.play.video.music.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.bsoft.core.NativeAdLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.util.AppLog;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.util.ToastHelper;
import com.tellevik.play.video.music.view.CircleImageView;

/**
 * Passes itself to PlaylistChooserDialog.newInstance on the add-to-playlist click, then gets the
 * chosen playlist back through onAddToExisting or onCreateAndAdd.
 */
public class PlaybackFragment extends Fragment implements View.OnClickListener, PlaylistChooserDialog.PlaylistSelectListener {

    /**
     * Placeholder shown when there is neither a cover nor a loaded ad.
     */
    private View musicIcon;

    /**
     * Holds the native ad view, is emptied whenever a cover bitmap is shown, and is set to null in
     * onDestroyView.
     */
    private FrameLayout nativeAdContainer;

    /**
     * Made visible only when an ad loads, so the cover code reads its visibility to tell that an
     * ad is already on screen.
     */
    private View removeAdsText;

    private CircleImageView songThumb;

    private View songBackground;

    /**
     * Loaded once in initViews and reused each time rotation restarts.
     */
    private Animation rotateAnimation;

    /**
     * Holds the favorites string read and written by toggleFavorite and refreshLikeState.
     */
    private SharedPreferences prefs;

    private ImageView likeButton;

    public PlaybackFragment() {
    }

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before any view exists, so the like handlers always find it.
        prefs = IntentHelper.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View view) {
        nativeAdContainer = view.findViewById(R.id.native_ad_holder);
        removeAdsText = view.findViewById(R.id.text_remove_ads);
        removeAdsText.setOnClickListener(this);
        songThumb = view.findViewById(R.id.song_thumb);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = view.findViewById(R.id.song_background);

        musicIcon = view.findViewById(R.id.ic_music);

        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);
        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);

        // Runs last because it touches the icon, thumb, ad container and link bound above.
        loadCover();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs the spin with the pause flag, which can change while the fragment is not
        // resumed.
        updateRotation(PlaybackQueue.paused);
    }

    /**
     * Loads the art synchronously from the album art URI of the current song's album id; the
     * branches match setCover.
     */
    public void loadCover() {
        if ((PlaybackQueue.currentIndex >= 0) && (PlaybackQueue.songs.size() > 0) && (PlaybackQueue.currentIndex < PlaybackQueue.songs.size())) {
            long albumId = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getAlbumId();
            // Clears the previous song's bitmap before the new load.
            songThumb.setImageBitmap(null);
            Bitmap thumb = ImageLoader.getInstance().loadImageSync(MediaQueries.getAlbumArtUri(albumId).toString());
            if (thumb != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(thumb);
                nativeAdContainer.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                // A visible remove-ads link means an ad is showing, so the music icon stays hidden
                // behind it.
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        }
    }

    /**
     * Same branches as loadCover, but with a bitmap the caller supplies. Exceptions are printed
     * and dropped, e.g. the NullPointerException from songThumb when this is called before
     * initViews.
     */
    public void setCover(Bitmap thumb, String songTitle) {
        try {
            songThumb.setImageBitmap(null);
            if (thumb != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(thumb);
                nativeAdContainer.removeAllViews();
                removeAdsText.setVisibility(View.GONE);
            } else {
                if (removeAdsText.getVisibility() != View.VISIBLE) {
                    musicIcon.setVisibility(View.VISIBLE);
                }
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a new loader on each call. On load the link appears and the icon is removed from
     * layout; on failure the icon is shown again.
     */
    private void loadNativeAd() {
        NativeAdLoader adLoader = new NativeAdLoader.Builder(requireContext())
                .setContainer(nativeAdContainer)
                .setLayout(R.layout.layout_ad_native)
                .setAdUnitId(getString(R.string.native_ad_id))
                .build();
        adLoader.setAdListener(new NativeAdLoader.AdListener() {
            @Override
            public void onAdLoaded() {
                removeAdsText.setVisibility(View.VISIBLE);
                musicIcon.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailed(int errorCode) {
                musicIcon.setVisibility(View.VISIBLE);
            }
        });
        adLoader.load();
    }


    public void updateRotation(boolean paused) {
        // The null check covers calls made before onViewCreated has bound the view.
        if (songBackground != null) {
            if (paused) {
                songBackground.clearAnimation();
            } else {
                songBackground.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                // The interstitial appears only when the millisecond clock is even, so on about
                // half of the taps, after the dialog is shown.
                if ((System.currentTimeMillis() % 2) == 0) {
                    ((MainActivity) requireActivity()).showInterstitialAd();
                }
                break;
            case R.id.btn_add_to_playlist:
                // With no valid current song the click does nothing.
                if ((PlaybackQueue.currentIndex >= 0) && (PlaybackQueue.songs.size() > 0) && (PlaybackQueue.currentIndex < PlaybackQueue.songs.size())) {
                    PlaylistChooserDialog.newInstance(PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId(), this)
                            .show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.btn_share:
                if ((PlaybackQueue.currentIndex >= 0) && (PlaybackQueue.songs.size() > 0) && (PlaybackQueue.currentIndex < PlaybackQueue.songs.size())) {
                    String path = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getPath();
                    IntentHelper.shareFile(getActivity(), path);
                }
                break;
            case R.id.btn_remove_ads:
            // Both the button and the link open the store page for the same package.
            case R.id.text_remove_ads:
                IntentHelper.openStore(requireActivity(), "com.tellevik.play.video.music.pro");
                break;
        }
    }

    /**
     * Seek bar range is 0 to the music stream's max volume and starts at the current volume.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final View customView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        final SeekBar seekBarVolume = customView.findViewById(R.id.seek_bar_volume);
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress last applied to the stream, so each change issues only the difference in
            // steps: going from 5 to 8 sends three raise steps, and going from 8 to 6 sends two
            // lower steps.
            int lastVolume = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > lastVolume) {
                    for (int i = 0; i < (progress - lastVolume); i++) {
                        // The flag keeps each step from playing a sound or vibrating.
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < (lastVolume - progress); i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                    }
                }
                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The buttons only move the seek bar; the progress listener then adjusts the stream.
        customView.findViewById(R.id.btn_volume_up).setOnClickListener(v -> stepVolumeUp(seekBarVolume, maxVolume, v));
        customView.findViewById(R.id.btn_volume_down).setOnClickListener(v -> stepVolumeDown(seekBarVolume, v));

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(customView)
                .create();
        // The window can be null, so the animation style is set only when it exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    /**
     * Moves one step up and stops at maxVolume; at the max the progress does not change and no
     * adjustment fires.
     */
    private static void stepVolumeUp(SeekBar seekBar, int maxVolume, View view) {
        int volume = seekBar.getProgress();
        if (volume < maxVolume) {
            volume++;
            seekBar.setProgress(volume);
        }
    }

    /**
     * Moves one step down and stops at 0.
     */
    private static void stepVolumeDown(SeekBar seekBar, View view) {
        int volume = seekBar.getProgress();
        if (volume > 0) {
            volume--;
            seekBar.setProgress(volume);
        }
    }

    /**
     * Opens the system effect panel for the playback service's audio session. If no activity
     * handles the intent, it logs the error, then either collapses the panel when
     * useBuiltInEqualizer is set or shows a not-supported toast.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) requireActivity()).getPlaybackService().getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            AppLog.error(e.toString());
            if (PlaybackQueue.useBuiltInEqualizer) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).collapsePanel();
                }
            } else {
                ToastHelper.show(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Toggles the current song in the favorites string. A comma is put before both the list and
     * the key so the first entry matches too: ",7,12,".contains(",7,") is true.
     */
    private void toggleFavorite() {
        boolean isFavorite = true;
        // Also rejects an empty list, since any index >= 0 then fails size() > currentIndex.
        if ((PlaybackQueue.songs.size() > PlaybackQueue.currentIndex) && (PlaybackQueue.currentIndex >= 0)) {
            String songKey = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId() + ",";
            String oldList = prefs.getString("pref_list_favorites", "");
            String newList;
            if ("".equals(oldList)) {
                // An empty list becomes just the key, e.g. "7,".
                newList = songKey;
            } else if (("," + oldList).contains("," + songKey)) {
                // Whole ids only: removing 2 from "12,2," leaves "12,".
                isFavorite = false;
                newList = ("," + oldList).replace("," + songKey, ",").substring(1);
            } else {
                // Not found, so append: "12," + "7," gives "12,7,".
                newList = oldList + songKey;
            }
            // The icon shows the new state: enabled after adding, plain after removing.
            if (isFavorite) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
            // apply() persists asynchronously. The in-memory preference value is already updated
            // for refreshFavorites.
            prefs.edit().putString("pref_list_favorites", newList).apply();
            ((MainActivity) requireActivity()).refreshFavorites();
        }
    }

    /**
     * Sets the like icon from the stored list with the same comma-prefixed check; an index out of
     * range shows the plain icon.
     */
    public void refreshLikeState() {
        if ((PlaybackQueue.currentIndex >= 0) && (PlaybackQueue.currentIndex < PlaybackQueue.songs.size())) {
            String songKey = PlaybackQueue.songs.get(PlaybackQueue.currentIndex).getId() + ",";
            String favoriteList = prefs.getString("pref_list_favorites", "");
            // likeButton is null until initViews runs, so both branches check it.
            if (likeButton != null) {
                if (("," + favoriteList).contains("," + songKey)) {
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                } else {
                    likeButton.setImageResource(R.drawable.ic_btn_like);
                }
            }
        } else {
            if (likeButton != null) {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        }
    }

    @Override
    public void onAddToExisting(long playlistId, String playlistName, long songId) {
        // Asks before overwriting; the playlist changes only if the user confirms.
        DialogHelper.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> overwritePlaylist(playlistId, playlistName, songId));
    }

    /**
     * Clears the playlist by id, then adds the song by name, so the playlist ends up holding just
     * this song.
     */
    private void overwritePlaylist(long playlistId, String playlistName, long songId) {
        MediaQueries.clearPlaylist(getActivity(), playlistId);
        MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onCreateAndAdd(String playlistName, long songId) {
        // The interstitial is tried only when the add returns true and the millisecond clock is
        // even; the playlists refresh either way.
        if (MediaQueries.addSongToPlaylist(getActivity(), playlistName, songId)
                && ((System.currentTimeMillis() % 2) == 0)) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
        ((MainActivity) requireActivity()).refreshPlaylists();
    }

    @Override
    public void onDestroyView() {
        // Drops the container reference when the view is torn down.
        nativeAdContainer = null;
        super.onDestroyView();
    }
}
