/*
 * UI tests for song search and the settings screen. search starts the app, opens the toolbar
 * search and sets the query without submitting it, then idles so the filtered list can redraw; a
 * test changes the query the same way and idles again. openSettings opens the drawer with no
 * animation before tapping its Settings row. Results are checked through visible texts,
 * PlaybackQueue, preferences, toasts and the activity's started intents.
 */
package com.tellevik.play.video.music;

import android.content.Intent;
import android.view.Gravity;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.fragment.MainFragment;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.util.PlaybackQueue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchSettingsTest extends AppTest {

    /** The drawer's Settings row (opened without its slide, which runs only while frames are drawn). */
    private static void openSettings(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // The idle lets the drawer's contents lay out before the row is tapped.
        AppHost.idle(500);
        tap(main, "Settings");
    }

    private static MainActivity search(String query) {
        MainActivity main = startMusic();
        toolbarItem(main, R.id.action_search);
        ((SearchView) main.findViewById(R.id.search)).setQuery(query, false);
        AppHost.idle(500);
        return main;
    }

    @Test
    public void searchByTitleAndPlayAResult() {
        // No match shows the empty text; clearing the box shows every song again, without it.
        MainActivity main = search("xyz");
        assertTrue(AppHost.visibleTexts(main).contains("No songs"));
        SearchView box = main.findViewById(R.id.search);
        box.setQuery("", false);
        AppHost.idle(500);
        // An empty query lists every song in SONGS again.
        assertEquals(SONGS.length, shownOf(main, SONGS).size());
        assertFalse(AppHost.visibleTexts(main).contains("No songs"));
        // "TIDE" still finds "Low Tide": matching is a substring test that ignores case.
        box.setQuery("TIDE", false);
        AppHost.idle(500);
        assertEquals(Arrays.asList("Low Tide"), shownOf(main, SONGS));
        tap(main, "Low Tide");
        // Tapping a search result queues only that song, and playingSongId takes its id.
        assertEquals(1, PlaybackQueue.songs.size());
        assertEquals("Low Tide", PlaybackQueue.songs.get(0).getTitle());
        assertEquals(PlaybackQueue.songs.get(0).getId(), PlaybackQueue.playingSongId);
        // The search closes back to the music home.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);
    }

    @Test
    public void searchResultMenuWithoutRenameAndDelete() {
        MainActivity main = search("m");
        // "m" appears in these two titles only, and the results keep this order.
        assertEquals(Arrays.asList("Mile Marker", "Morning Call"), shownOf(main, SONGS));
        tapMore(main, "Morning Call");
        List<String> menu = AppHost.visibleTexts(main);
        assertTrue(menu.contains("Add to playlist"));
        assertFalse(menu.contains("Rename") || menu.contains("Delete"));
        tap(main, "Details");
        // A song with no artist or album shows <unknown> for both, and the text goes on with its
        // path.
        assertTrue(AppHost.visibleTexts(main).toString(), AppHost.visibleTexts(main).stream()
                .anyMatch(text -> text.startsWith("Artist: <unknown>\nAlbum: <unknown>\nPath: ")));
    }

    @Test
    public void settingsHistorySizeAndLanguage() {
        MainActivity main = startMusic();
        openSettings(main);
        tap(main, "Songs kept in history");
        tap(main, "20");
        // The choice is saved as the int 20 and shown as the setting's summary.
        assertEquals(20, prefs().getInt("pref_num_of_song_history", 0));
        assertTrue(AppHost.visibleTexts(main).contains("20"));
        tap(main, "Language");
        // The option is found by French's name in the JVM's default locale, the same way the list
        // builds its labels.
        tap(main, new Locale("fr").getDisplayLanguage());
        assertEquals("fr", prefs().getString("pref_language", null));
        assertEquals("Restart the app to apply the change", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsFeedbackAboutAndBuyPro() throws Exception {
        MainActivity main = startMusic();
        openSettings(main);
        tap(main, "Feedback");
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        tap(main, "About");
        // The About dialog text is built from the installed package's versionName.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertTrue(AppHost.visibleTexts(main).contains("Version: " + version));
        tap(main, "OK");
        tap(main, "Buy the pro version");
        assertEquals("market://details?id=com.tellevik.play.video.music.pro",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
