/*
 * Tests of the Favorites tab (index 4) and the History tab (index 5), driven through the player's
 * like button and by tapping songs to play them. Each test turns on the repeat-one preference, so
 * a tapped song stays current long enough for the like button to act on it. The history tests also
 * check the stored history preference: its size limit, its newest-first order, and that it becomes
 * an empty string when cleared.
 */
package com.tellevik.play.video.music;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FavoritesHistoryTest extends AppTest {

    /** The samples last a second each: repeat one keeps a tapped song playing instead of moving on. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void repeatOne() {
        prefs().edit().putBoolean("pref_repeat_one", true).apply();
    }

    @Test
    public void likeInPlayerShowsInFavoritesTab() {
        MainActivity main = startMusic();
        // Tapping a song makes it the current one, and the player's like button then acts on that
        // song.
        tap(main, "Low Tide");
        main.findViewById(R.id.btn_like).performClick();
        AppHost.idle(1000);
        showTab(main, 4);
        assertEquals(Arrays.asList("Low Tide"), shownOf(main, SONGS));
        // Unliked while the Favorites tab shows: it leaves the tab at once.
        main.findViewById(R.id.btn_like).performClick();
        AppHost.idle(1000);
        assertEquals(Collections.emptyList(), shownOf(main, SONGS));
        assertTrue(AppHost.visibleTexts(main).contains("No songs"));
    }

    /**
     * The taller screen lets all twelve rows show at once, and shownOf counts only rows that show.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void favoritesMatchWholeIds() throws Exception {
        // Twelve songs: "Track 02" has id 2, "Track 12" id 12.
        for (int i = 1; i <= 12; i++) {
            Files.copy(new File(MEDIA, "Morning Call.wav").toPath(),
                    new File(temp.getRoot(), String.format("Track %02d.wav", i)).toPath());
        }
        prefs().edit().putInt("pref_playing_type", 1).apply();
        MainActivity main = AppHost.start(temp.getRoot()).get();
        // Each tap makes that track current, so each following like marks it. The ids 2 and 12
        // test that the favorites match whole ids: matching on the text of an id could confuse 2
        // with the 2 inside 12.
        tap(main, "Track 12");
        main.findViewById(R.id.btn_like).performClick();
        tap(main, "Track 02");
        main.findViewById(R.id.btn_like).performClick();
        AppHost.idle(1000);
        showTab(main, 4);
        // Both are listed and ordered by title, not in the order they were liked.
        assertEquals(Arrays.asList("Track 02", "Track 12"), shownOf(main, "Track 02", "Track 12"));
        // Unliking 2 keeps 12.
        main.findViewById(R.id.btn_like).performClick();
        AppHost.idle(1000);
        assertEquals(Arrays.asList("Track 12"), shownOf(main, "Track 02", "Track 12"));
    }

    @Test
    public void historyListsPlayedSongsNewestFirstAndClears() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        tap(main, "Mile Marker");
        showTab(main, 5);
        assertEquals(Arrays.asList("Mile Marker", "Low Tide"), shownOf(main, SONGS));
        // Played again from the History tab, it moves to the top of the shown list.
        tap(main, "Low Tide");
        assertEquals(Arrays.asList("Low Tide", "Mile Marker"), shownOf(main, SONGS));
        toolbarItem(main, R.id.action_delete);
        tap(main, "OK");
        // Clearing stores an empty string, not a missing key.
        assertEquals("", prefs().getString("pref_list_history", null));
        assertTrue(AppHost.visibleTexts(main).contains("No songs"));
        // A second delete with nothing left gives a toast and no confirmation dialog.
        toolbarItem(main, R.id.action_delete);
        assertEquals("No history", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsTheSizeSetInSettings() {
        prefs().edit().putInt("pref_num_of_song_history", 2).apply();
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        tap(main, "Mile Marker");
        tap(main, "Low Tide");
        tap(main, "Morning Call");
        showTab(main, 5);
        // Plays of Low Tide, Mile Marker, Low Tide, Morning Call give the newest-first list
        // Morning Call, Low Tide, Mile Marker. The replayed Low Tide moves up rather than being
        // listed twice, and a limit of 2 cuts Mile Marker.
        assertEquals(Arrays.asList("Morning Call", "Low Tide"), shownOf(main, SONGS));
        assertEquals(2, prefs().getString("pref_list_history", "").split(",").length);
    }

    @Test
    public void storedHistoryIsTrimmedWhenTheSizeShrinks() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        tap(main, "Mile Marker");
        tap(main, "Morning Call");
        // The limit shrinks after three plays were stored, so the trim happens when the tab is
        // shown, and the oldest entry, Low Tide, goes.
        prefs().edit().putInt("pref_num_of_song_history", 2).apply();
        showTab(main, 5);
        assertEquals(Arrays.asList("Morning Call", "Mile Marker"), shownOf(main, SONGS));
        assertEquals(2, prefs().getString("pref_list_history", "").split(",").length);
    }
}
