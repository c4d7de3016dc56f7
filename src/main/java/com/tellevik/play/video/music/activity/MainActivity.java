package com.tellevik.play.video.music.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bsoft.core.GiftDialog;
import com.bsoft.core.f;
import com.bsoft.core.g;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.fragment.DetailFragment;
import com.tellevik.play.video.music.fragment.MainFragment;
import com.tellevik.play.video.music.fragment.PlaySongFragment;
import com.tellevik.play.video.music.fragment.PlaylistDetailFragment;
import com.tellevik.play.video.music.fragment.SettingsFragment;
import com.tellevik.play.video.music.fragment.VideoHomeFragment;
import com.tellevik.play.video.music.fragment.VideoListFragment2;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.util.DialogHelper;
import com.tellevik.play.video.music.util.IntentHelper;
import com.tellevik.play.video.music.util.PlaybackQueue;
import com.tellevik.play.video.music.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

/**
 * Hosts either the music or the video home screen in content_layout, plus a sliding panel that
 * holds PlaySongFragment in dragView. Player messages reach whichever fragment is current through
 * the static messageHandler.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String EXPANDED_PANEL_ACTION = "action_expanded_panel";
    /**
     * True from the end of onCreate until onDestroy. It is static, so it describes the most recent
     * instance only.
     */
    public static boolean isActivityAlive;
    /**
     * Set in onCreate and nulled in onDestroy, so anything that sends through it must null-check
     * it first. The handler holds the activity weakly.
     */
    public static MessageHandler messageHandler;
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingPanel;
    private PlaySongFragment panelFragment;
    private PlaybackService playbackService;
    private boolean isServiceBound = false;
    private SharedPreferences preferences;

    private com.bsoft.core.c interstitialAd;
    private f exitDialog;

    // =====================================================================================================
    // Code for activity initialization
    // =====================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // ad
        exitDialog = new f.a(this, getString(R.string.native_ad_id), this::finish)
                .a(false)
                .b(false)
                .a();

        preferences = IntentHelper.getPreferences(this);

        // Runs before messageHandler is created, because the handler's callbacks dereference
        // panelFragment, which setupSlidingPanel assigns.
        initContent();

        // allocate message for player
        messageHandler = new MessageHandler(this);
        isActivityAlive = true;
        setupFullAd();
        promptPurchase();
    }

    private void setupFullAd() {
        interstitialAd = com.bsoft.core.c.a(this)
                .a(getResources().getString(R.string.full_ad_id))
                .b(false);
        interstitialAd.a();
    }

    private void initContent() {
        // Order matters: the drawer must exist before the panel listener can lock it. The
        // PlaybackQueue flags are loaded before the panel fragment is created. slidingPanel must
        // be assigned before showMusicFragment or showVideoFragment call setPanelHeight on it.
        setupDrawer();

        loadPreferences();
        setupSlidingPanel();

        // playing type 1 is music
        int type = preferences.getInt("pref_playing_type", 0);
        // The expanded-panel action forces the music layout even if video was last used, because
        // video mode sets the panel height to 0 and the panel could not be seen.
        if (type == 1
                || getIntent() != null && EXPANDED_PANEL_ACTION.equals(getIntent().getAction())) {
            showMusicFragment();
        } else {
            showVideoFragment();
        }
    }

    private void showMusicFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commit();
        // Music mode shows the collapsed panel at playback_control_height along with the settings
        // entry. Video mode hides both.
        slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.playback_control_height));
        findViewById(R.id.fake_playback_control).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_setting).setVisibility(View.VISIBLE);
    }

    private void showVideoFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, VideoHomeFragment.newInstance())
                .commit();
        slidingPanel.setPanelHeight(0);
        findViewById(R.id.fake_playback_control).setVisibility(View.GONE);
        findViewById(R.id.nav_setting).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the existing or new playback service
        Intent intent = new Intent(this, PlaybackService.class);
        // The service is bound to get playbackService and also started, so it keeps running after
        // onStop unbinds it.
        isServiceBound = this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        this.startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // isServiceBound is true from a successful bindService in onStart, so the binding is
        // released even when no connection was delivered or the service has disconnected.
        if (isServiceBound) {
            this.unbindService(this.serviceConnection);
            isServiceBound = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaybackService.PlaybackBinder binder = (PlaybackService.PlaybackBinder) service;
            playbackService = binder.getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until onStop unbinds it; the service reconnects to it.
        }
    };

    private void loadPreferences() {
        PlaybackQueue.shuffle = preferences.getBoolean("pref_shuffle", false);
        PlaybackQueue.repeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlaybackQueue.repeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Message 9 goes to the service only when a song is current, is playing, and the service
        // reports running. This also means PlaybackService.handler is expected to be set.
        if (PlaybackQueue.playingSongId != -1 && PlaybackQueue.isPlaying && PlaybackService.isRunning) {
            PlaybackService.handler.sendEmptyMessage(9);
        }
    }

    private void promptPurchase() {
        if (IntentHelper.isPackageInstalled("com.tellevik.play.video.music.pro", getPackageManager())) {
            return;
        }

        SharedPreferences preferences = IntentHelper.getPreferences(this);
        // The counter starts at 1 and is checked before it is incremented, so the prompt appears
        // on the 5th, 10th, 15th call and so on. It never appears when the pro package is
        // installed.
        int count = preferences.getInt("pref_buy_pro_version", 1);

        if (count % 5 == 0) {
            g.a(this, "com.tellevik.play.video.music.pro", 3);
        }

        preferences.edit().putInt("pref_buy_pro_version", count + 1).apply();
    }

    // ================================================================================================================
    // Code for drawer menu
    // ================================================================================================================

    /**
     * Initialize drawer with toggle functionality
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(toggle);

        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_video).setOnClickListener(this);
        findViewById(R.id.nav_music).setOnClickListener(this);
        findViewById(R.id.nav_pro).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        isActivityAlive = false;
        // Cleared so that later player messages are not routed to a destroyed instance.
        messageHandler = null;
        super.onDestroy();
    }

    public void lockDrawer(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void onBackPressed() {
        // Back press priority: close the drawer, then collapse an expanded panel, then let the
        // current video fragment consume the press, then pop the back stack. Only after all of
        // these does the ad check run.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // The ad shows only when the current millisecond count is a multiple of 5, which is
            // roughly one collapse in five.
            if (System.currentTimeMillis() % 5 == 0) {
                showInterstitialAd();
            }
        } else {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
            if (currentFragment instanceof VideoListFragment2
                    && ((VideoListFragment2) currentFragment).closeSearch()) {
                return;
            }
            if (currentFragment instanceof VideoHomeFragment
                    && ((VideoHomeFragment) currentFragment).closeSearch()) {
                return;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                // With an empty back stack the activity is not finished here. The interstitial is
                // shown only when exitDialog.a() returns true.
                if (exitDialog.a()) {
                    showInterstitialAd();
                }
            }
        }
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState panelState) {
        slidingPanel.setPanelState(panelState);
    }

    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    // ================================================================================================================
    // Code for sliding panel
    // ================================================================================================================
    private void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);

        if (getIntent() != null && EXPANDED_PANEL_ACTION.equals(getIntent().getAction())) {
            // The panel opens expanded only when the queue has a valid current index. Otherwise
            // the plain player fragment is used, so an empty queue never shows an expanded player.
            if (PlaybackQueue.songs.isEmpty() || PlaybackQueue.currentIndex == -1) {
                // current playlist is empty
                panelFragment = PlaySongFragment.newInstance();
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                panelFragment = PlaySongFragment.newInstance(true);
            }
        } else {
            panelFragment = PlaySongFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, panelFragment).commit();
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                panelFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // While the player is expanded, the drawer is locked closed so that edge swipes
                // cannot open it over the player.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                panelFragment.setPanelState(newState);
            }
        });
    }

    // ================================================================================================================
    // Public methods to manipulate audio playback
    // ================================================================================================================
    public int getPlaybackPosition() {
        // playbackService is null until onServiceConnected has run, so calling this earlier throws
        // a NullPointerException.
        return playbackService.getCurrentPosition();
    }

    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_feedback:
                IntentHelper.sendFeedback(this, getString(R.string.app_name), "contact@mail.example");
                break;
            case R.id.nav_info:
                try {
                    String msg = getString(R.string.msg_about) + ": " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    DialogHelper.showMessageDialog(this, getString(R.string.menu_about), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_setting:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingsFragment.newInstance()).addToBackStack(null)
                        .commit();
                showInterstitialAd();
                break;
            case R.id.nav_pro:
                IntentHelper.openStore(this, "com.tellevik.play.video.music.pro");
                break;
            case R.id.nav_more_app:
                IntentHelper.openMoreApps(this);
                break;
            case R.id.nav_our_apps:
                GiftDialog.show(getSupportFragmentManager());
                break;
            case R.id.nav_rate:
                IntentHelper.openStore(this, getPackageName());
                break;
            case R.id.nav_music:
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
                // The screen is switched, and the ad shown, only when a different home screen is
                // displayed, so tapping the current one again does nothing.
                if (!(currentFragment instanceof MainFragment)) {
                    showMusicFragment();
                    showInterstitialAd();
                }
                break;
            case R.id.nav_video:
                Fragment shownFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
                if (!(shownFragment instanceof VideoHomeFragment)) {
                    showVideoFragment();
                    showInterstitialAd();
                }
                break;
        }

        // Runs for every clicked id, including ids with no case above.
        drawerLayout.closeDrawers();
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.b();
        }
    }

    // ================================================================================================================
    // Handler for handling messages from the audio player
    // ================================================================================================================
    public static class MessageHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    if (activityRef.get() != null) {
                        activityRef.get().handlePlayerMessage(msg);
                    }
                    break;
                case 12:
                case 13:
                    if (activityRef.get() != null) {
                        activityRef.get().onPlayStateChanged();
                    }
                    break;
                case 14:
                    if (activityRef.get() != null) {
                        activityRef.get().updateProgress((long[]) msg.obj);
                    }
                    break;
                case 15:
                    if (activityRef.get() != null) {
                        activityRef.get().refreshMusicFragment();
                    }
                    break;
            }
        }
    }

    /**
     * The panel is always told. The content fragment is told only when it is a MainFragment or a
     * DetailFragment.
     */
    private void onPlayStateChanged() {
        panelFragment.syncPlaybackState();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            ((MainFragment) currentFragment).refreshCurrentSongs();
        } else if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).refreshSongs();
        }
    }

    private void refreshMusicFragment() {
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (mainFragment instanceof MainFragment) {
            ((MainFragment) mainFragment).refreshHistory();
        }
    }

    private void updateProgress(long[] progress) {
        panelFragment.updateProgress(progress);
    }

    public void resetPanelFragment() {
        panelFragment.refreshCurrentSongAndQueue();
    }

    public void onSongSelected(Song song, boolean updateQueue) {
        // The panel is reset before the list fragment reacts to the new song.
        panelFragment.refreshCurrentSongAndQueue();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).handleSongAction(song, updateQueue);
        } else if (currentFragment instanceof MainFragment) {
            ((MainFragment) currentFragment).updateSong(song, updateQueue);
        }
    }

    /**
     * Handle message from the player to update UI
     *
     * @param msg message from the player
     */
    private void handlePlayerMessage(Message msg) {
        // For MainFragment, a null msg.obj highlights the playing song. A non-null msg.obj must be a
        // Song, which is removed from the list.
        panelFragment.refreshCurrentSong();

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            if (msg.obj != null) {
                ((MainFragment) currentFragment).removeSong((Song) msg.obj);
            } else {
                ((MainFragment) currentFragment).highlightPlayingSong();
            }
        } else if (currentFragment instanceof DetailFragment) {
            ((DetailFragment) currentFragment).handleSongMessage(msg);
        }
    }

    public void refreshFavorites() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            ((MainFragment) currentFragment).refreshFavorites();
        }
    }

    public void refreshPlaylists() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            ((MainFragment) currentFragment).refreshPlaylists();
        } else if (currentFragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) currentFragment).reloadSongs();
        }
    }
}
