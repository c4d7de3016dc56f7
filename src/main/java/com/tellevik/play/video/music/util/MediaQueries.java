/*
 * Reads songs, albums, artists and playlists from the device's MediaStore audio tables into the
 * app's model objects, and edits playlists there. Song lists come from querySongs (optionally
 * filtered by a raw SQL selection), searchSongsByPath, getPlaylistSongs, or ID lists kept as
 * comma-terminated strings in the app preferences for history and favorites. restorePlaybackState
 * rebuilds the shared static PlaybackQueue state from saved preferences. The queue methods at the
 * end edit PlaybackQueue.songs and queueOrder in place, then update the MainActivity panel. An
 * unfiltered querySongs call also rewrites per-folder song counts in a separate preferences store.
 */
package com.tellevik.play.video.music.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.model.Album;
import com.tellevik.play.video.music.model.Artist;
import com.tellevik.play.video.music.model.Playlist;
import com.tellevik.play.video.music.model.Song;
import com.tellevik.play.video.music.player.PlaybackController;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaQueries {
    /**
     * Filled by getAlbums with one album ID per artist name. When an artist has several albums,
     * put overwrites the entry, so the last album in album-name order wins. Nothing in this class
     * removes entries.
     */
    public static HashMap<String, Long> artistAlbumIds = new HashMap<>();

    /**
     * Looks up one row of the external audio table by _ID and builds a Song from it. Returns null
     * when context is null, songId is 0, no row matches, or the row's DATA path is empty. An empty
     * title becomes "Song Unknown" and an empty artist "Unknown"; album is passed on as read.
     */
    public static Song getSongById(Context context, long songId) {
        if (context == null || songId == 0) {
            return null;
        }

        long _id, artistId, albumId, duration, dateAdded;
        String title, album, artist, data;

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};

        final ContentResolver resolver = context.getContentResolver();

        // The ID is joined straight into the selection; being a long, its text holds only digits
        // and an optional minus sign.
        Cursor cursor = resolver.query(uri, projection, MediaStore.Audio.Media._ID + "=" + songId, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
            // The cursor is closed as soon as the row is read, so the returns below need no close
            // of their own. The close further down only runs when moveToFirst found no row.
            cursor.close();

            if (!(TextUtils.isEmpty(data))) {
                if (TextUtils.isEmpty(title)) {
                    title = "Song Unknown";
                }

                if (TextUtils.isEmpty(artist)) {
                    artist = "Unknown";
                }

                return new Song(_id, title, album, artist, data, albumId, artistId, duration, dateAdded);
            }

            return null;

        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    /**
     * Rebuilds PlaybackQueue from preferences. song_list_id and song_type choose the list to
     * reload, and song_id and song_pos choose the current track. Returns false for a null context,
     * when either saved key is missing or 0, or when the reloaded list is null or empty. Returns
     * true once songs, currentIndex and playingSongId are set.
     */
    public static boolean restorePlaybackState(Context context) {
        if (context == null)
            return false;


        SharedPreferences prefs = IntentHelper.getPreferences(context);
        long songListId = prefs.getLong("song_list_id", 0);
        int songListType = prefs.getInt("song_type", 0);
        AppLog.debug(songListId + " - " + songListType);
        if (songListId == 0 || songListType == 0)
            return false;

        // queueListId and queueSongType are set before the list is loaded, so they stay set even when this
        // method later returns false.
        PlaybackQueue.queueListId = songListId;
        PlaybackQueue.queueSongType = songListType;

        List<Song> songList = null;

        long songId = prefs.getLong("song_id", 0);
        int songPos = prefs.getInt("song_pos", -1);

        // List type codes as handled here: 8 reloads a folder by the saved path_folder, 2 history,
        // 1 favorites, 3 a playlist, 5 an album, 4 an artist. Any other nonzero type loads the
        // whole library through an unfiltered querySongs, which also recounts folders.
        switch (songListType) {
            case 8:
                String folderPath = prefs.getString("path_folder", null);
                songList = searchSongsByPath(context, folderPath);
                break;

            case 2:
                songList = getHistorySongs(context);
                break;

            case 1:
                songList = getFavoriteSongs(context);
                break;

            // Types 3, 4 and 5 share one case and are told apart inside it; songListId serves as
            // the playlist, artist or album ID respectively.
            case 5:
            case 4:
            case 3:

                if (songListType == 3){
                    songList = getPlaylistSongs(context, songListId);

                } else if (songListType == 5){
                    songList = querySongs(context, MediaStore.Audio.Media.ALBUM_ID + " = " + songListId);

                } else if (songListType == 4){
                    songList = querySongs(context, MediaStore.Audio.Media.ARTIST_ID + " = " + songListId);

                }
                break;

            default:
                songList = querySongs(context, null);
                break;
        }

        // The history and favorites loaders return null rather than an empty list when nothing is
        // stored, so both checks are needed.
        if (songList == null || songList.isEmpty()) {
            return false;
        }

        // restored is set only after the list passed the null and empty check.
        PlaybackQueue.restored = true;
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songList);

        // found ends as the first index whose song ID equals the saved song_id, or -1.
        int found = -1;
        for (int i = 0; i < songList.size(); i++) {
            if (songId == songList.get(i).getId()) {
                found = i;
                break;
            }
        }
        // The saved track is kept only when its ID is found and song_pos equals that found index;
        // otherwise playback falls back to index 0. A missing song_pos reads as -1 and so always
        // falls back. Example: saved id 42 with pos 3, but id 42 now sits at index 2, so 3 != 2
        // and the queue starts at the first song.
        if (found == -1) {
            PlaybackQueue.currentIndex = 0;
            PlaybackQueue.playingSongId = songList.get(0).getId();
        } else {
            PlaybackQueue.playingSongId = songId;
            if (songPos >= 0 && songPos < songList.size() && songPos == found) {
                PlaybackQueue.currentIndex = songPos;
            } else {
                PlaybackQueue.currentIndex = 0;
                PlaybackQueue.playingSongId = songList.get(0).getId();
            }
        }

        return true;
    }

    /**
     * pref_list_history holds song IDs as text, each followed by a comma, for example "12,7,30,".
     * Returns an empty list for a null context but null when nothing is stored. Otherwise songs
     * come back in stored order, skipping IDs no longer present in MediaStore.
     */
    public static List<Song> getHistorySongs(Context context) {
        List<Song> songList = new ArrayList<>();

        if (context == null) {
            return songList;
        }

        SharedPreferences preferences = IntentHelper.getPreferences(context);
        String songHistory = preferences.getString("pref_list_history", "");

        if ("".equals(songHistory)) {
            return null;
        }

        // The history limit defaults to 50 when the preference is unset.
        int numberOfSongs = preferences.getInt("pref_num_of_song_history", 50);
        // Dropping the last character removes the trailing comma, so "12,7,30," becomes "12,7,30",
        // which fits directly inside the SQL IN (...) list.
        String strSongIds = songHistory.substring(0, songHistory.length() - 1);
        // The query runs on the full stored list before trimming. Only IDs still in songIdsList
        // after the trim are copied into the result.
        List<Song> queriedSongs = querySongs(context, MediaStore.Audio.Media._ID + " IN (" + strSongIds + ")");

        String[] songIdsList = strSongIds.split(",");
        // Trim the stored history down to the configured size
        if (songIdsList.length > numberOfSongs) {
            strSongIds = "";
            // Keeps the first numberOfSongs IDs and writes them back with trailing commas.
            // Example: with a limit of 2, "12,7,30" becomes "12,7," and songIdsList becomes
            // {"12","7"}.
            for (int i = 0; i < numberOfSongs; i++) {
                strSongIds += songIdsList[i] + ",";
            }
            songIdsList = strSongIds.split(",");
            preferences.edit().putString("pref_list_history", strSongIds).apply();
        }

        // Keep the order in which the songs were stored in the history
        for (String songId : songIdsList) {
            for (int i = 0; i < queriedSongs.size(); i++) {
                // A stored entry that is not numeric makes Long.parseLong throw
                // NumberFormatException.
                if (queriedSongs.get(i).getId() == Long.parseLong(songId)) {
                    songList.add(queriedSongs.get(i));
                    // Removing the match shortens the scan for later IDs; an ID stored twice in
                    // the history therefore appears only once in the result.
                    queriedSongs.remove(i);
                    break;
                }
            }
        }

        return songList;
    }

    /**
     * pref_list_favorites uses the same comma-terminated ID format as the history. Returns an
     * empty list for a null context and null when nothing is stored. Otherwise songs come in
     * querySongs' sorted order, not stored order.
     */
    public static List<Song> getFavoriteSongs(Context context) {
        if (context == null) {
            return new ArrayList<>();
        }

        SharedPreferences preferences = IntentHelper.getPreferences(context);
        String strListIds = preferences.getString("pref_list_favorites", "");

        if ("".equals(strListIds)) {
            return null;
        }

        String ids = strListIds.substring(0, strListIds.length() - 1);

        return querySongs(context, MediaStore.Audio.Media._ID + " IN (" + ids + ")");
    }

    /**
     * selection is a raw SQL WHERE clause passed to the resolver without arguments; null selects
     * all external audio. Rows with an empty DATA path are skipped, and empty titles and artists
     * get default text. The final order comes from Collections.sort, which is stable, so songs
     * that compare equal keep the newest-first DATE_ADDED order of the query.
     */
    public static List<Song> querySongs(Context context, String selection) {
        long _id, artistId, albumId, duration, dateAdded;
        String title, album, artist, data;
        List<Song> songList = new ArrayList<>();

        if (context == null) {
            return songList;
        }

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};

        final ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, projection, selection, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        HashMap<String, Integer> folderCounts = new HashMap<>();
        SharedPreferences folderPreferences = IntentHelper.getFolderPreferences(context);

        // A full scan also recounts the songs in every folder
        if (selection == null) {
            // Every folder already stored is seeded with 0 so that folders whose songs are gone
            // drop out when the store is rewritten below.
            Map<String, ?> allKeys = folderPreferences.getAll();
            for (Map.Entry<String, ?> entry : allKeys.entrySet()) {
                folderCounts.put(entry.getKey(), 0);
            }
        }

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                    if (!(TextUtils.isEmpty(data))) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }

                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }

                        songList.add(new Song(_id, title, album, artist, data, albumId, artistId, duration, dateAdded));

                        if (selection == null) {
                            // The folder is DATA up to its last slash, so "/sdcard/Music/a.mp3"
                            // counts toward "/sdcard/Music". A path with no slash gives
                            // lastIndexOf -1, and substring then throws
                            // StringIndexOutOfBoundsException.
                            String folder = data.substring(0, data.lastIndexOf("/"));
                            if (folderCounts.containsKey(folder)) {
                                folderCounts.put(folder, folderCounts.get(folder) + 1);
                            } else {
                                folderCounts.put(folder, 1);
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // The folder store is cleared and refilled with only counts above 0, so a seeded folder
        // not seen in this scan is removed.
        if (selection == null) {
            SharedPreferences.Editor editor = folderPreferences.edit();
            editor.clear();

            for (Map.Entry<String, Integer> entry : folderCounts.entrySet()) {
                if (entry.getValue() > 0) {
                    editor.putInt(entry.getKey(), entry.getValue()).apply();
                }
            }
        }

        SharedPreferences prefs = IntentHelper.getPreferences(context);

        // Both settings default to 0 and are written to Song's static fields just before sorting;
        // the values stay set after this returns.
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);

        Collections.sort(songList);

        return songList;
    }

    /**
     * Matches DATA with LIKE "%folderPath%", so a path containing the text anywhere matches,
     * subfolders included. Example: "/Music" matches "/sdcard/Music/x.mp3" and
     * "/sdcard/Music2/y.mp3". The path travels as a selection argument, so quotes in it are
     * harmless, but % and _ inside it still act as LIKE wildcards. Returns an empty list for a
     * null context or empty path, and leaves folder counts untouched.
     */
    public static List<Song> searchSongsByPath(Context context, String folderPath) {
        long _id, artistId, albumId, duration, dateAdded;
        String title, album, artist, data;
        ArrayList<Song> songList = new ArrayList<>();

        if (context == null || TextUtils.isEmpty(folderPath)) {
            return songList;
        }

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};

        String selection = MediaStore.Audio.Media.DATA + " LIKE ?";
        String[] selectionArgs = {"%" + folderPath + "%"};

        final ContentResolver resolver = context.getContentResolver();

        // The query orders by DATE_ADDED ascending, but the returned order is set by the sort
        // below.
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, MediaStore.Audio.Media.DATE_ADDED);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                    if (!(TextUtils.isEmpty(data))) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }

                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }

                        songList.add(new Song(_id, title, album, artist, data, albumId, artistId, duration, dateAdded));
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        SharedPreferences prefs = IntentHelper.getPreferences(context);
        Song.sortBy = prefs.getInt("pref_sort_by", 0);
        Song.sortOrder = prefs.getInt("pref_sort_order", 0);
        Collections.sort(songList);

        return songList;
    }

    /**
     * Returns the number of playlist rows the resolver deleted: 0 for a null context or an ID that
     * matches nothing.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null) {
            return 0;
        }

        final ContentResolver resolver = context.getContentResolver();

        return resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Returns the number of rows updated. newName is stored exactly as given, with no check for
     * empty or duplicate names.
     */
    public static int renamePlaylist(Context context, long playlistId, String newName){
        if (context == null){
            return 0;
        }

        final ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);

        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Lists playlists newest first by DATE_ADDED, with empty names shown as "Unknown". Each
     * playlist's song count needs its own count(*) query on its members URI, so N playlists cost N
     * + 1 queries.
     */
    public static List<Playlist> getPlaylists(Context context) {
        List<Playlist> playlists = new ArrayList<>();

        if (context == null) {
            return playlists;
        }

        final String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.DATE_ADDED};
        final ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop, since they are the same for
                // every row.
                int columnId = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                int columnTitle = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
                int columnDateAdded = cursor.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);

                do {
                    long id = cursor.getLong(columnId);
                    String title = cursor.getString(columnTitle);
                    if (TextUtils.isEmpty(title)) {
                        title = "Unknown";
                    }
                    long dateAdded = cursor.getLong(columnDateAdded);
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    Cursor cursorTotalSongs = resolver.query(uri, new String[]{"count(*)"}, null, null, null);
                    // totalSongs stays 0 when the count query gives a null cursor or no row.
                    int totalSongs = 0;

                    if (cursorTotalSongs != null && cursorTotalSongs.moveToFirst()) {
                        totalSongs = cursorTotalSongs.getInt(0);
                        cursorTotalSongs.close();
                    }

                    Playlist playlist = new Playlist(id, title, totalSongs, dateAdded);
                    playlists.add(playlist);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return playlists;
    }

    /**
     * Reads the members table of one playlist and returns an empty list for a null context or an
     * ID of 0 or below. Songs come ordered by DATE_ADDED newest first, not by play order, and are
     * not re-sorted.
     */
    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        if (context == null) {
            return new ArrayList<>();
        }

        if (playlistId <= 0) {
            return new ArrayList<>();
        }

        List<Song> songList = new ArrayList<>();

        String[] projection = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED};
        final ContentResolver resolver = context.getContentResolver();

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // AUDIO_ID is the song's ID in the audio table; the members table's own _ID
                    // identifies the membership row, so using it would give IDs that do not match
                    // those from querySongs.
                    long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));

                    if (!(TextUtils.isEmpty(data))) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }

                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }

                        songList.add(new Song(_id, title, album, artist, data, albumId, artistId, duration, dateAdded));
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return songList;
    }

    /**
     * Lists albums alphabetically by name, with empty album or artist names shown as "Unknown". As
     * a side effect it fills artistAlbumIds.
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> list = new ArrayList<>();
        if (context == null) {
            return list;
        }

        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };

        final ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                    if (TextUtils.isEmpty(album)) {
                        album = "Unknown";
                    }
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    String albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    int totalSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

                    list.add(new Album(_id, album, artist, albumArt, totalSongs, 0L));
                    // The key is the artist name after the "Unknown" default, so all albums with
                    // an empty artist share the key "Unknown".
                    artistAlbumIds.put(artist, _id);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Lists artists alphabetically, using NUMBER_OF_TRACKS as each artist's song count and
     * "Unknown" for an empty name.
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> list = new ArrayList<>();
        if (context == null) {
            return list;
        }

        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };

        final ContentResolver resolver = context.getContentResolver();

        Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    long _id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    int totalSongs = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

                    list.add(new Artist(_id, artist, totalSongs, 0L));

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return list;
    }

    /**
     * Opens the album-art content URI for albumId read-only and decodes it with default options.
     * Returns null for a null context, when the resolver gives no descriptor, or when anything
     * throws. Catching Error also covers an OutOfMemoryError raised while decoding a large image.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        if (context == null) {
            return null;
        }

        Bitmap image = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            final ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor fileDescriptor = contentResolver.openFileDescriptor(uri, "r");

            if (fileDescriptor != null) {
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, opts);
                // The descriptor is closed once decoding is done; the decoded bitmap no longer
                // needs it.
                fileDescriptor.close();
            }

        } catch (Error ee) {
            // missing or unreadable album art yields no bitmap
        } catch (Exception e) {
            // missing or unreadable album art yields no bitmap
        }

        return image;
    }

    /**
     * Builds the same album-art URI as getAlbumArt without opening it, so it says nothing about
     * whether art exists.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Finds a playlist by case-insensitive name, creating it if none exists, then appends songId
     * as its last member unless the song is already there. Returns true only when a member row was
     * inserted, and every outcome shows a toast. A songId of 0 is rejected before any query.
     */
    public static boolean addSongToPlaylist(final Context context, String playlistName, long songId) {
        if (songId == 0) {
            ToastHelper.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }

        final ContentResolver resolver = context.getContentResolver();

        Uri uri = null;
        long playlistId = 0;
        long positionInPlaylist = 0;

        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                // The first case-insensitive match wins, so "Rock" and "rock" count as the same
                // playlist.
                if (name.equalsIgnoreCase(playlistName)) {
                    playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    break;
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Create the playlist when no playlist with this name exists yet
        if (playlistId == 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
            // The URI returned by insert is not used. The new ID comes from a second lookup by
            // name, which returns the first case-insensitive match.
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            playlistId = findPlaylistIdByName(context, playlistName);
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        } else {
            uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        }

        if (uri != null) {
            // Any member row with this AUDIO_ID means the song is already in the playlist, so
            // nothing is inserted and false is returned.
            Cursor cursorCheck = resolver.query(uri, null, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)}, null);
            if (cursorCheck != null && cursorCheck.getCount() > 0) {
                cursorCheck.moveToFirst();
                ToastHelper.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursorCheck.close();
                return false;
            } else {
                if (cursorCheck != null) {
                    cursorCheck.close();
                }
                Cursor cursorCount = resolver.query(uri, new String[]{"count(*)"}, null, null, null);

                if (cursorCount != null && cursorCount.moveToFirst()) {
                    // PLAY_ORDER is set to the current member count, placing the song after the
                    // existing ones. Example: with 4 members ordered 0 to 3, the new song gets 4.
                    positionInPlaylist = cursorCount.getInt(0);
                    cursorCount.close();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, positionInPlaylist);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    resolver.insert(uri, values);

                    ToastHelper.show(context, context.getString(R.string.add_to_playlist_success) + " " + playlistName + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);

                    return true;
                }
            }

        }

        // Reached only when the count query gives no row, since both branches above set uri.
        ToastHelper.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Scans every playlist and returns the ID of the first whose name matches case-insensitively,
     * or 0 when none matches or the context is null.
     */
    private static long findPlaylistIdByName(Context context, String playlistName) {
        if (context == null) {
            return 0;
        }

        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name.equalsIgnoreCase(playlistName)) {
                    long playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                    cursor.close();
                    return playlistId;
                }

            } while (cursor.moveToNext());
            cursor.close();
        }
        return 0;
    }

    /**
     * Deletes every member row of the playlist; the playlist itself remains. Does nothing for a
     * null context or ID 0.
     */
    public static void clearPlaylist(Context context, long playlistId) {
        if (context == null || playlistId == 0) {
            return;
        }

        final ContentResolver resolver = context.getContentResolver();

        resolver.delete(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), null, null);
    }

    /**
     * Appends each song whose ID is not already in PlaybackQueue.songs and adds its new index to
     * the end of queueOrder. A toast reports whether anything was added. The activity is cast to
     * MainActivity, so any other Activity throws ClassCastException.
     */
    public static void addToQueue(Activity activity, List<Song> songList) {
        boolean added = false;
        for (Song song : songList) {
            boolean isExisted = false;
            for (Song queuedSong : PlaybackQueue.songs) {
                if (queuedSong.getId() == song.getId()) {
                    isExisted = true;
                    break;
                }
            }

            if (!isExisted) {
                PlaybackQueue.songs.add(song);
                // After the add, size - 1 is the appended song's index.
                PlaybackQueue.queueOrder.add(PlaybackQueue.songs.size() - 1);
                added = true;
            }
        }
        if (added) {
            ((MainActivity) activity).resetPanelFragment();
            ToastHelper.show(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastHelper.show(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves each given song, except the one playing, to just after currentIndex, removing any
     * earlier copy from the queue. Each insert goes to currentIndex + 1, so later songs in the
     * list end up ahead of earlier ones: playing [A, B] next gives current, B, A.
     */
    public static void playNext(Activity activity, List<Song> songList) {
        for (Song song: songList){
            if (song.getId() == PlaybackQueue.playingSongId){
                continue;
            }
            for (int i = 0; i < PlaybackQueue.songs.size(); i++){
                if (PlaybackQueue.songs.get(i).getId() == song.getId()){
                    // Removing an entry before the current position shifts the playing song down
                    // by one, so currentIndex is lowered to keep pointing at it. Example: current
                    // at 5 and a match at 2 leaves the current song at 4.
                    if (i < PlaybackQueue.currentIndex){
                        PlaybackQueue.currentIndex = PlaybackQueue.currentIndex - 1;
                    }
                    PlaybackQueue.removeSong(i);
                }
            }
            PlaybackQueue.songs.add(PlaybackQueue.currentIndex + 1, song);
            // Shift the play order past the inserted song
            for (int i = 0; i < PlaybackQueue.queueOrder.size(); i++){
                int order = PlaybackQueue.queueOrder.get(i);
                if (order > PlaybackQueue.currentIndex){
                    PlaybackQueue.queueOrder.set(i, order + 1);
                }
            }
            // Example: with currentIndex 2, orders 3 and 4 become 4 and 5, then 3 is put first in
            // queueOrder.
            PlaybackQueue.queueOrder.add(0, PlaybackQueue.currentIndex + 1);

        }
        ((MainActivity) activity).resetPanelFragment();
        ToastHelper.show(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the queue's songs with songList and turns shuffle on both in memory and in
     * pref_shuffle. It then hands off to PlaybackController.playShuffle and expands the panel. The
     * activity must be a MainActivity.
     */
    public static void shuffleAndPlay(Activity activity, List<Song> songList, long listId, int listType){
        PlaybackQueue.queueSongType = listType;
        PlaybackQueue.shuffle = true;
        IntentHelper.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songList);

        // The play order is kept when the same list is shuffled again and cleared only for a
        // different list. The comparison uses queueListId as it stood before playShuffle is called.
        if (PlaybackQueue.queueListId != listId){
            PlaybackQueue.queueOrder.clear();
        }
        PlaybackController.playShuffle(activity, listId);

        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Same as shuffleAndPlay, and it also records the folder path and passes it on to playShuffleFrom.
     */
    public static void shuffleAndPlayFrom(Activity activity, List<Song> songList, long listId, int listType, String folderPath){
        // Only this variant sets queuePathFolder; shuffleAndPlay leaves any earlier value in
        // place.
        PlaybackQueue.queuePathFolder = folderPath;
        PlaybackQueue.queueSongType = listType;
        PlaybackQueue.shuffle = true;
        IntentHelper.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackQueue.songs.clear();
        PlaybackQueue.songs.addAll(songList);

        if (PlaybackQueue.queueListId != listId){
            PlaybackQueue.queueOrder.clear();
        }
        PlaybackController.playShuffleFrom(activity, listId, folderPath);

        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
