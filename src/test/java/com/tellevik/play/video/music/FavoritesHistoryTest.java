package com.tellevik.play.video.music;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FavoritesHistoryTest extends MusicScreenTest {

    /** The samples last a second each: repeat one keeps a tapped song playing instead of moving on. */
    @Before
    public void repeatOne() {
        prefs().edit().putBoolean("pref_repeat_one", true).apply();
    }

    private static final String[] SONGS = {"Low Tide", "Polar Night", "Mile Marker", "Side Street", "Morning Call"};

    @Test
    public void likeInPlayerShowsInFavoritesTab() {
        MainActivity main = startMusic();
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
        assertEquals("", prefs().getString("pref_list_history", null));
        assertTrue(AppHost.visibleTexts(main).contains("No songs"));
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
        assertEquals(Arrays.asList("Morning Call", "Low Tide"), shownOf(main, SONGS));
        assertEquals(2, prefs().getString("pref_list_history", "").split(",").length);
    }

    @Test
    public void storedHistoryIsTrimmedWhenTheSizeShrinks() {
        MainActivity main = startMusic();
        tap(main, "Low Tide");
        tap(main, "Mile Marker");
        tap(main, "Morning Call");
        prefs().edit().putInt("pref_num_of_song_history", 2).apply();
        showTab(main, 5);
        assertEquals(Arrays.asList("Morning Call", "Mile Marker"), shownOf(main, SONGS));
        assertEquals(2, prefs().getString("pref_list_history", "").split(",").length);
    }
}
