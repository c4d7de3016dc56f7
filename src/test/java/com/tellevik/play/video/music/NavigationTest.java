/*
 * Tests of the main activity's navigation: the music home's tabs, the drawer items and what each
 * one opens, the order in which back presses act, and the buy-pro prompt counter. The drawer
 * helper opens the drawer and waits until it is open before clicking an item. Links and mail are
 * checked from the intents the activity starts, not by opening them. Installing the pro package
 * through the shadow package manager turns off both the prompt and its counting.
 */
package com.tellevik.play.video.music;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bsoft.core.GiftDialog;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.fragment.MainFragment;
import com.tellevik.play.video.music.fragment.SettingsFragment;
import com.tellevik.play.video.music.fragment.VideoHomeFragment;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.util.IntentHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTest {

    /**
     * The pro package name; it is used for the market link and for the installed-package check.
     */
    private static final String PRO = "com.tellevik.play.video.music.pro";

    /** The music home's six tabs; the drawer switches to the video home and back. */
    @Test
    public void musicHomeHasSixTabsAndDrawerSwitchesHomes() {
        MainActivity main = startMusic();
        assertTrue(content(main) instanceof MainFragment);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // The tab order fixes the indices other tests pass to showTab: 4 is Favorites and 5 is
        // History.
        assertEquals("[Songs, Albums, Artists, Playlists, Favorites, History]", titles.toString());

        drawerClick(main, R.id.nav_video);
        assertTrue(content(main) instanceof VideoHomeFragment);
        // The Settings entry is hidden in the drawer while the video home shows.
        assertEquals(View.GONE, main.findViewById(R.id.nav_setting).getVisibility());
        // The drawer must finish closing before drawerClick opens it again.
        assertTrue(AppHost.runUntil(() -> !drawer(main).isDrawerOpen(Gravity.START), 2000));
        drawerClick(main, R.id.nav_music);
        assertTrue(content(main) instanceof MainFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_setting).getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = startMusic();
        drawerClick(main, R.id.nav_rate);
        // The rate entry opens a market details link for the app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted(main).getDataString());
        drawerClick(main, R.id.nav_pro);
        assertEquals("market://details?id=" + PRO, nextStarted(main).getDataString());
        drawerClick(main, R.id.nav_more_app);
        assertTrue(nextStarted(main).getDataString().startsWith("market://search?q=pub:"));
        drawerClick(main, R.id.nav_feedback);
        Intent mail = nextStarted(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));

        drawerClick(main, R.id.nav_info);
        assertTrue(AppHost.visibleTexts(main).toString().contains("Version: "));
        // The info dialog is dismissed so it does not cover the drawer for the next click.
        ShadowDialog.getLatestDialog().dismiss();
        drawerClick(main, R.id.nav_our_apps);
        // The entry is found as a fragment in the activity's fragment manager, not as a window.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(GiftDialog.class::isInstance));

        drawerClick(main, R.id.nav_setting);
        assertTrue(content(main) instanceof SettingsFragment);
        // Settings is pushed onto the back stack, which is why a later back press returns to the
        // home.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Back: drawer, then expanded player, then back stack, then the exit dialog, whose OK finishes. */
    @Test
    public void backPressesInOrderThenExitDialogFinishes() {
        MainActivity main = startMusic();
        main.openDrawer();
        assertTrue(AppHost.runUntil(() -> drawer(main).isDrawerOpen(Gravity.START), 2000));
        back(main);
        assertTrue(AppHost.runUntil(() -> !drawer(main).isDrawerOpen(Gravity.START), 2000));
        assertNull(ShadowDialog.getLatestDialog());

        drawerClick(main, R.id.nav_setting);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        main.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        AppHost.idle(1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        back(main);
        // This back press only collapses the panel; Settings stays on screen.
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertTrue(content(main) instanceof SettingsFragment);
        back(main);
        assertTrue(content(main) instanceof MainFragment);
        // Back from the home with no back stack left shows the exit dialog only on the next press.
        assertNull(ShadowDialog.getLatestDialog());
        back(main);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertFalse(main.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertTrue(main.isFinishing());
    }

    /** The pro prompt shows on every 5th start, counted per start, and never once pro is installed. */
    @Test
    public void proPromptOnEveryFifthStartUnlessInstalled() {
        // With 4 stored, this start stores 5 and shows nothing. The next start finds 5, shows the
        // prompt and stores 6. So the prompt shows on the start that finds a multiple of 5, and
        // the counter rises on every start.
        prefs().edit().putInt("pref_buy_pro_version", 4).apply();
        startMusic();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(5, prefs().getInt("pref_buy_pro_version", 0));

        MainActivity main = AppHost.startApp().get();
        assertTrue(AppHost.visibleTexts(main).contains("Get the pro version, with no ads?"));
        assertEquals(6, prefs().getInt("pref_buy_pro_version", 0));
        ShadowDialog.getLatestDialog().dismiss();
        // Resetting clears the latest dialog, so the later assertNull checks only dialogs shown
        // after this point.
        ShadowDialog.reset();

        prefs().edit().putInt("pref_buy_pro_version", 10).apply();
        installPro(main);
        AppHost.startApp();
        assertNull(ShadowDialog.getLatestDialog());
        // With pro installed, 10 would show the prompt, yet neither the prompt nor the counter
        // increase happens.
        assertEquals(10, prefs().getInt("pref_buy_pro_version", 0));
    }

    /** With the pro package absent, ads are on and buy-pro is offered. */
    @Test
    public void withoutProAdsAreOnAndBuyProIsOffered() {
        MainActivity main = startMusic();
        // No pro package has been installed in this test, so ads stay on.
        assertTrue(IntentHelper.shouldShowAds(main));
        drawerClick(main, R.id.nav_setting);
        assertTrue(main.findViewById(R.id.buy_pro).isShown());
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private static DrawerLayout drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_layout);
    }

    private static void drawerClick(MainActivity main, int id) {
        main.openDrawer();
        // The result of runUntil is ignored; if the drawer never opens, the click that follows is
        // what shows it.
        AppHost.runUntil(() -> drawer(main).isDrawerOpen(Gravity.START), 2000);
        main.findViewById(id).performClick();
        AppHost.idle(500);
    }

    private static void back(MainActivity main) {
        // The idle after each press lets drawer, panel and fragment changes settle before the next
        // check.
        main.onBackPressed();
        AppHost.idle(500);
    }

    private static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Registering the package with the shadow package manager makes it appear installed to the
     * app.
     */
    private static void installPro(MainActivity main) {
        PackageInfo info = new PackageInfo();
        info.packageName = PRO;
        shadowOf(main.getPackageManager()).installPackage(info);
    }
}
