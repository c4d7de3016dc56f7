/*
 * Drives the now-playing panel: a collapsed mini player and an expanded full player that
 * cross-fade as a sliding panel moves, above a three-page pager of visualizer, song and queue
 * pages. Neither player keeps its own copy of playback state; both read and write the public
 * static fields of PlaybackQueue and PlaybackService (current index, playing, shuffle and repeat
 * flags) and send commands to the service through PlaybackController or the service handler.
 * Public methods such as refreshCurrentSong, syncPlaybackState, updateProgress and onPanelSlide
 * redraw the views from that shared state. They use views bound in initViews, so they need
 * onViewCreated to have run first. Shuffle and repeat choices are saved to preferences and pushed
 * to home-screen widgets.
 */
package com.tellevik.play.video.music.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.player.PlaybackController;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.receiver.MusicWidgetProvider;
import com.tellevik.play.video.music.service.PlaybackService;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.MediaQueries;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.view.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Acts as its own click and seek-bar listener, so one onClick switch serves every button in both
 * players.
 */
public class PlaySongFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key written by newInstance(boolean) and read back in onCreate.
     */
    public static final String PANEL_EXPANDED_KEY = "panelExpanded";

    /**
     * Page positions serve two purposes: they choose what the adapter builds, and they form the
     * tag suffix that the getter methods use to find pages. Any reordering has to keep both uses
     * in step.
     */
    public static final int PAGE_COUNT = 3;
    public static final int PAGE_VISUALIZER = 0;
    public static final int PAGE_SONG = 1;
    public static final int PAGE_QUEUE = 2;

    private ImageView playPauseButton;
    private ImageView playbackPlayPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private TextView songTitle;
    private TextView playbackSongTitle;
    private TextView songArtist;
    private TextView playbackSongArtist;
    private TextView currentDurationText;
    private TextView durationText;
    private CircleImageView playbackThumbnail;
    private View playbackControlsLayout;
    private View playSongLayout;
    private View songBackground;
    private SeekBar durationSeekBar;
    private ProgressBar normalProgressBar;
    private Animation rotateAnimation;
    private SharedPreferences prefs;

    /**
     * Set only from the arguments. When true, the full player is shown as soon as the view is
     * built; when false, the full layout starts fully transparent.
     */
    private boolean expandedOnStart = false;
    /**
     * Total track length in ms from the last updateProgress call. It stays 0 until the first call
     * and is used to turn seek-bar positions back into times.
     */
    private long durationMs = 0;

    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    /**
     * The flag goes into the arguments bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static PlaySongFragment newInstance(boolean expandedOnStart) {
        Bundle args = new Bundle();
        args.putBoolean(PANEL_EXPANDED_KEY, expandedOnStart);
        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            expandedOnStart = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        // Loaded here, before any view exists, because toggleShuffle and toggleRepeat write
        // through prefs.
        prefs = IntentHelper.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    private void initViews(View v) {
        ViewPager viewPager = v.findViewById(R.id.view_pager);
        // Uses the child fragment manager so the pages belong to this fragment and can be found
        // again by tag in the getter methods.
        viewPager.setAdapter(new SongPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator pageIndicator = v.findViewById(R.id.circle_page_indicator);
        pageIndicator.setViewPager(viewPager);
        // Opens on the middle page, with the visualizer to the left and the queue to the right.
        viewPager.setCurrentItem(PAGE_SONG);

        playPauseButton = v.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = v.findViewById(R.id.iv_play_pause_playback);
        songTitle = v.findViewById(R.id.song_title);
        playbackSongTitle = v.findViewById(R.id.playback_song_title);
        songArtist = v.findViewById(R.id.song_artist);
        playbackSongArtist = v.findViewById(R.id.playback_song_artist);
        playbackThumbnail = v.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = v.findViewById(R.id.playback_controls_layout);
        playSongLayout = v.findViewById(R.id.play_song_layout);
        songBackground = v.findViewById(R.id.song_background);
        normalProgressBar = v.findViewById(R.id.song_progress_normal);
        shuffleButton = v.findViewById(R.id.iv_shuffle);
        repeatButton = v.findViewById(R.id.iv_repeat);
        durationSeekBar = v.findViewById(R.id.seek_bar_duration);
        currentDurationText = v.findViewById(R.id.text_current_duration);
        durationText = v.findViewById(R.id.text_duration);

        // A TextView's selected state is what lets a marquee-ellipsized title scroll.
        playbackSongTitle.setSelected(true);

        durationSeekBar.setOnSeekBarChangeListener(this);

        v.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        v.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_back).setOnClickListener(this);
        v.findViewById(R.id.btn_timer).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        v.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        v.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        v.findViewById(R.id.btn_repeat).setOnClickListener(this);
        v.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        // Loaded before refreshCurrentSong, because updatePlayPauseIcons starts this animation on
        // songBackground when a song is playing.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        refreshCurrentSong();

        if (expandedOnStart) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            // In a collapsed start only the full layout is hidden. The mini controls keep their
            // layout alpha.
            playSongLayout.setAlpha(0f);
        }

        // Directly after setAdapter the song page may not be attached yet. In that case
        // getSongFragment returns null and this does nothing.
        updateSongFragment();
    }

    /**
     * Fills titles, artwork and icons from the queue entry at currentIndex. An empty queue or an
     * index past the end skips all of that, but the queue page still repaints its playing rows.
     */
    public void refreshCurrentSong() {
        if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
            // No song selected yet: start from the first one and let the service prepare it
            if (PlaybackQueue.currentIndex < 0) {
                PlaybackQueue.currentIndex = 0;
                // Keeps playingSongId in step with the index just forced to 0 before the service
                // is asked to prepare it.
                PlaybackQueue.playingSongId = PlaybackQueue.songs.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }
            Song currentSong = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
            songTitle.setText(currentSong.getTitle());
            playbackSongTitle.setText(currentSong.getTitle());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());
            PlaybackFragment playbackFragment = getSongFragment();
            String songArtPath = MediaQueries
                    .getAlbumArtUri(currentSong.getAlbumId()).toString();
            // loadImageSync blocks until the image is decoded. A null result, for example when the
            // album has no art, hides the thumbnail instead.
            Bitmap songArt = ImageLoader.getInstance().loadImageSync(songArtPath);
            if (songArt != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(songArt);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (playbackFragment != null) {
                // The bitmap is passed as is, null included, together with the title.
                playbackFragment.setCover(songArt, currentSong.getTitle());
            }
            updatePlayPauseIcons();
            updateSongFragment();
            updateShuffleIcon();
        }

        MusicListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.refreshPlayingRows();
        }
    }

    /**
     * Same steps as refreshCurrentSong except the last one, where the queue page rebuilds its
     * whole list through refreshList instead of repainting only the playing rows.
     */
    public void refreshCurrentSongAndQueue() {
        if (!PlaybackQueue.songs.isEmpty() && PlaybackQueue.currentIndex < PlaybackQueue.songs.size()) {
            // No song selected yet: start from the first one and let the service prepare it
            if (PlaybackQueue.currentIndex < 0) {
                PlaybackQueue.currentIndex = 0;
                PlaybackQueue.playingSongId = PlaybackQueue.songs.get(0).getId();
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }
            Song currentSong = PlaybackQueue.songs.get(PlaybackQueue.currentIndex);
            songTitle.setText(currentSong.getTitle());
            playbackSongTitle.setText(currentSong.getTitle());
            songArtist.setText(currentSong.getArtist());
            playbackSongArtist.setText(currentSong.getArtist());
            PlaybackFragment playbackFragment = getSongFragment();
            String songArtPath = MediaQueries
                    .getAlbumArtUri(currentSong.getAlbumId()).toString();
            Bitmap songArt = ImageLoader.getInstance().loadImageSync(songArtPath);
            if (songArt != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(songArt);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (playbackFragment != null) {
                playbackFragment.setCover(songArt, currentSong.getTitle());
            }
            updatePlayPauseIcons();
            updateSongFragment();
            updateShuffleIcon();
        }

        MusicListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.refreshList();
        }
    }

    /**
     * Asks the song page to re-read its like state. This does nothing while that page is not
     * attached.
     */
    private void updateSongFragment() {
        PlaybackFragment playbackFragment = getSongFragment();
        if (playbackFragment != null) {
            playbackFragment.refreshLikeState();
        }
    }

    /**
     * Scrolls the queue to the playing row and redraws the three control icons. Titles and artwork
     * are left alone.
     */
    public void syncPlaybackState() {
        MusicListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.scrollToPlaying();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Both play/pause buttons follow isPlaying, and the background rotates only while it is true.
     * The song page gets the separate paused flag.
     */
    private void updatePlayPauseIcons() {
        if (PlaybackQueue.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);

            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);

            songBackground.clearAnimation();
        }
        PlaybackFragment playbackFragment = getSongFragment();
        if (playbackFragment != null) {
            playbackFragment.updateRotation(PlaybackQueue.paused);
        }
    }

    // Pager pages are tagged by FragmentPagerAdapter as "android:switcher:<pager id>:<position>"
    private VisualizerFragment getVisualizerFragment() {
        // getChildFragmentManager throws when the fragment is not attached, so the lookup is
        // skipped and null returned.
        if (!isAdded()) {
            return null;
        }

        // The result is null when detached, before the page exists, or if the adapter order
        // changes the page type.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ':' + PAGE_VISUALIZER);

        if (fragment instanceof VisualizerFragment) {
            return (VisualizerFragment) fragment;
        }
        return null;
    }

    private PlaybackFragment getSongFragment() {
        if (!isAdded()) {
            return null;
        }

        // For the song page the tag is "android:switcher:", then the pager id, then ":1". The ':'
        // is appended as a character because the left side is already a String.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ':' + PAGE_SONG);

        // instanceof is also false for null, which covers a page that has not been created yet.
        if (fragment instanceof PlaybackFragment) {
            return (PlaybackFragment) fragment;
        }
        return null;
    }

    private MusicListFragment2 getQueueFragment() {
        if (!isAdded()) {
            return null;
        }

        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ':' + PAGE_QUEUE);

        if (fragment instanceof MusicListFragment2) {
            return (MusicListFragment2) fragment;
        }
        return null;
    }

    /**
     * Only EXPANDED and COLLAPSED change anything. Any other state leaves both alphas as they are.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0f);
            // GONE rather than only transparent, so the hidden mini controls take no touches.
            // onPanelSlide makes them VISIBLE again as soon as the panel moves.
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1f);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1f);
            playSongLayout.setAlpha(0f);
        }
    }

    /**
     * Cross-fades the two players by slide offset. At 0.25 the mini controls get alpha 0.75 and
     * the full layout 0.25; at 1 only the full layout is visible.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1 - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                // Fires on roughly one press in five, when the current millisecond count is
                // divisible by 5.
                if (System.currentTimeMillis() % 5 == 0) {
                    ((MainActivity) requireActivity()).showInterstitialAd();
                }
                break;

            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                if (PlaybackQueue.isPlaying) {
                    PlaybackController.pause(getActivity());
                } else {
                    PlaybackController.play(getActivity());
                }
                break;

            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.next(getActivity());
                break;

            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.previous(getActivity());
                break;

            case R.id.ll_playback_control:
                // Expansion is refused when the activity is not a MainActivity or the queue is
                // empty.
                if (getActivity() instanceof MainActivity && !PlaybackQueue.songs.isEmpty()) {
                    ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                break;

            case R.id.btn_shuffle:
                toggleShuffle();
                break;

            case R.id.btn_repeat:
                toggleRepeat();
                break;

            case R.id.btn_timer:
                DialogHelper.showTimerDialog(getActivity());
                // Fires on roughly half of the presses, when the millisecond count is even.
                if (System.currentTimeMillis() % 2 == 0) {
                    ((MainActivity) requireActivity()).showInterstitialAd();
                }
                break;
        }
    }

    // Cycles: no repeat -> repeat all -> repeat one -> no repeat
    private void toggleRepeat() {
        // Trace of the cycle: repeatAll false goes to all; (all true, one false) goes to (true,
        // true) and sends message 10 with true; (true, true) goes to (false, false) and sends
        // message 10 with false. The first step sends no handler message.
        if (PlaybackQueue.repeatAll) {
            if (PlaybackQueue.repeatOne) {
                PlaybackQueue.repeatAll = false;
                PlaybackQueue.repeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, false));
            } else {
                PlaybackQueue.repeatAll = true;
                PlaybackQueue.repeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(10, true));
            }
        } else {
            PlaybackQueue.repeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }
        // Both flags are saved after every branch, so the preferences always hold the pair just
        // shown.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackQueue.repeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackQueue.repeatAll);
        editor.apply();
        notifyWidgets();
    }

    private void toggleShuffle() {
        // The flag is flipped and saved before shuffleQueue runs and before the icon and widgets
        // are refreshed.
        PlaybackQueue.shuffle = !PlaybackQueue.shuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackQueue.shuffle).apply();
        PlaybackQueue.shuffleQueue();
        updateShuffleIcon();
        notifyWidgets();
    }

    public void updateShuffleIcon() {
        if (PlaybackQueue.shuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    /**
     * Maps the same three states the toggle cycles through. repeatOne without repeatAll shows the
     * no-repeat icon.
     */
    private void updateRepeatIcon() {
        if (PlaybackQueue.repeatOne && PlaybackQueue.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackQueue.repeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Broadcasts the standard widget update action with every placed MusicWidgetProvider id, so
     * each widget redraws with the new flags. The null check skips the broadcast while the
     * fragment is detached.
     */
    private void notifyWidgets() {
        if (getContext() != null) {
            ComponentName thisWidget = new ComponentName(getContext(), MusicWidgetProvider.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(thisWidget);
            Intent widgetUpdateIntent = new Intent(getContext(), MusicWidgetProvider.class);
            widgetUpdateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            widgetUpdateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            requireActivity().sendBroadcast(widgetUpdateIntent);
        }
    }

    /**
     * The icons are read again from the shared static flags, which other code can change while
     * this fragment is not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateShuffleIcon();
        updateRepeatIcon();
        VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (visualizerFragment != null) {
            visualizerFragment.showVisualizer();
        }
    }

    // progress[0] is the current position, progress[1] the total duration
    public void updateProgress(long[] progress) {
        // Stored first so that later seek-bar callbacks convert positions against the newest
        // duration.
        durationMs = progress[1];
        currentDurationText.setText(IntentHelper.formatDuration(progress[0]));
        durationText.setText(IntentHelper.formatDuration(progress[1]));
        // Both bars get the same value so the mini and full players stay in step.
        int seekProgress = IntentHelper.getProgressPercentage(progress[0], durationMs);
        durationSeekBar.setProgress(seekProgress);
        normalProgressBar.setProgress(seekProgress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags rewrite the time: updateProgress has already written the exact one. The
        // int cast only holds for durations up to Integer.MAX_VALUE ms, about 24.8 days.
        if (fromUser) {
            currentDurationText.setText(IntentHelper.formatDuration(IntentHelper.progressToMillis(seekBar.getProgress(), (int) durationMs)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Sends message 8, with the bar position as arg1, only when the player is ready and not
        // preparing.
        if (!PlaybackService.isPreparing && PlaybackService.isPlayerReady)
            PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(8, durationSeekBar.getProgress(), 0));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, message 7 carries the final position, but only to a ready player. The time
        // label is updated whenever the player is not preparing.
        if (!PlaybackService.isPreparing) {
            if (PlaybackService.isPlayerReady) {
                PlaybackService.handler.sendMessage(PlaybackService.handler.obtainMessage(7, durationSeekBar.getProgress(), 0));
            }
            currentDurationText.setText(IntentHelper.formatDuration(IntentHelper.progressToMillis(durationSeekBar.getProgress(),
                    (int) durationMs)));
        }
    }

    /**
     * FragmentPagerAdapter keeps each page it creates in the child manager under the switcher tag
     * and calls getItem only for positions with no page yet. This is why the getter methods find
     * the same instances.
     */
    private class SongPagerAdapter extends FragmentPagerAdapter {

        SongPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_VISUALIZER:
                    return new VisualizerFragment();
                case PAGE_SONG:
                    return PlaybackFragment.newInstance();
                case PAGE_QUEUE:
                    return MusicListFragment2.newInstance();
            }
            // getCount caps positions at PAGE_COUNT, so the pager only asks for positions 0, 1 and
            // 2.
            return null;
        }

        @Override
        public int getCount() {
            // Must match the number of cases in getItem and the PAGE_ constants.
            return PAGE_COUNT;
        }
    }
}
