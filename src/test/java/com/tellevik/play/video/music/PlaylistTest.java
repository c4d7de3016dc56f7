/*
 * UI tests for playlists: they create, fill, rename and delete playlists through the song and
 * playlist menus, and then read the result through MediaQueries or straight from MediaStore.
 * addToNewPlaylist walks the dialogs for a new playlist, titles turns songs into comparable title
 * lists, and songId finds a song's id in the store. Tests that need a playlist in place make it
 * with MediaQueries.addSongToPlaylist, which, as used here, creates "Road Trip" on its first call,
 * and each test then has exactly one playlist at index 0.
 */
package com.tellevik.play.video.music;

import android.database.Cursor;
import android.provider.MediaStore;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.host.AppHost;
import com.tellevik.play.video.music.model.Playlist;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.util.MediaQueries;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlaylistTest extends AppTest {

    /** From the All songs tab: the song's menu, Add to playlist, Create new playlist, the name, OK. */
    private static void addToNewPlaylist(MainActivity main, String song, String name) {
        tapMore(main, song);
        tap(main, "Add to playlist");
        tap(main, "Create new playlist");
        enter(main, name);
    }

    /**
     * The input order is kept, so results can be compared with ordered lists.
     */
    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }

    private static long songId(MainActivity main, String title) {
        // The first song whose title matches wins, and a title that isn't found fails with an
        // AssertionError naming it.
        for (Song song : MediaQueries.querySongs(main, null)) {
            if (song.getTitle().equals(title)) {
                return song.getId();
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void songAddedToNewPlaylistShowsInPlaylistsTab() {
        MainActivity main = startMusic();
        addToNewPlaylist(main, "Low Tide", "Road Trip");
        // Tab 3 is the playlists tab; "1 songs" is the count text exactly as shown.
        showTab(main, 3);
        List<String> texts = AppHost.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("Road Trip") && texts.contains("1 songs"));
        tap(main, "Road Trip");
        // Inside the playlist only Low Tide, of the three titles checked, is listed.
        assertEquals(Arrays.asList("Low Tide"), shownOf(main, "Low Tide", "Mile Marker", "Morning Call"));
    }

    @Test
    public void renameAndDeletePlaylistFromItsMenu() {
        MainActivity main = startMusic();
        MediaQueries.addSongToPlaylist(main, "Road Trip", songId(main, "Low Tide"));
        showTab(main, 3);
        tapMore(main, "Road Trip");
        tap(main, "Rename");
        enter(main, "Night Drive");
        assertTrue(AppHost.visibleTexts(main).contains("Night Drive"));
        assertEquals("Night Drive", MediaQueries.getPlaylists(main).get(0).getName());
        tapMore(main, "Night Drive");
        tap(main, "Delete");
        // Delete waits for OK in a confirmation dialog before it removes anything.
        tap(main, "OK");
        assertTrue(AppHost.visibleTexts(main).contains("No playlists"));
        assertTrue(MediaQueries.getPlaylists(main).isEmpty());
    }

    @Test
    public void addToExistingPlaylistOrOverwriteIt() {
        MainActivity main = startMusic();
        MediaQueries.addSongToPlaylist(main, "Road Trip", songId(main, "Low Tide"));
        // Picking the listed playlist adds the song to it.
        tapMore(main, "Mile Marker");
        tap(main, "Add to playlist");
        tap(main, "Road Trip");
        Playlist playlist = MediaQueries.getPlaylists(main).get(0);
        List<String> added = titles(MediaQueries.getPlaylistSongs(main, playlist.getId()));
        // Two songs: the one added at setup plus Mile Marker.
        assertTrue(added.toString(), added.size() == 2 && added.contains("Mile Marker"));
        // A new playlist under a taken name (in any case) offers to overwrite it.
        addToNewPlaylist(main, "Morning Call", "road trip");
        assertTrue(AppHost.visibleTexts(main).contains("A playlist with this name already exists. Overwrite it?"));
        tap(main, "OK");
        // Overwriting keeps the playlist's id and replaces its songs, so Low Tide and Mile Marker
        // are gone and no second playlist appears.
        assertEquals(Arrays.asList("Morning Call"), titles(MediaQueries.getPlaylistSongs(main, playlist.getId())));
        assertEquals(1, MediaQueries.getPlaylists(main).size());
    }

    @Test
    public void playOrderFollowsTheOrderSongsWereAdded() {
        MainActivity main = startMusic();
        MediaQueries.addSongToPlaylist(main, "Road Trip", songId(main, "Morning Call"));
        MediaQueries.addSongToPlaylist(main, "Road Trip", songId(main, "Low Tide"));
        List<String> order = new ArrayList<>();
        // Members are sorted by PLAY_ORDER, so the expected list is the order in which the songs
        // were added.
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                MediaQueries.getPlaylists(main).get(0).getId()), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            while (cursor.moveToNext()) {
                order.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
            }
        }
        assertEquals(Arrays.asList("Morning Call", "Low Tide"), order);
    }

    @Test
    public void emptyPlaylistNameIsRefused() {
        MainActivity main = startMusic();
        // A name made only of spaces counts as empty and is refused.
        addToNewPlaylist(main, "Low Tide", "   ");
        assertEquals("Playlist name is empty", ShadowToast.getTextOfLatestToast());
        assertTrue(MediaQueries.getPlaylists(main).isEmpty());
    }
}
