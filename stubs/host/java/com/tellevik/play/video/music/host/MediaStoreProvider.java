// Host stand-in (test scope): Android's media store provider, which Robolectric does not have.
package com.tellevik.play.video.music.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Host stand-in for Android's media store: the content provider behind MediaStore's content://media
 * URIs, which Robolectric does not have. It keeps audio, video, playlists, playlist members and album
 * art rows in an in-memory SQLite database and answers the app's queries, inserts, updates and
 * deletes with real SQL over those rows. As on Android, albums and artists are read-only views
 * grouped from the audio rows (with their song counts), album_id and artist_id are given by the
 * store from the album and artist names, a missing artist or album is "&lt;unknown&gt;", and a row
 * inserted without a duration (or a video without its size) gets it from the file's headers,
 * which Robolectric's MediaMetadataRetriever is then told. The volume names "external" and "external_primary" name the same rows.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5, ARTIST_ID = 6,
            PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, MEMBER_ID = 10, ALBUM_ART = 11, ALBUM_ART_ID = 12,
            VIDEO = 13, VIDEO_ID = 14;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String volume : new String[]{MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY}) {
            String[] paths = {"audio/media", "audio/albums", "audio/artists", "audio/playlists",
                    "audio/playlists/#/members", "audio/albumart", "video/media"};
            for (int i = 0; i < paths.length; i++) {
                // Directory codes are odd, and the code of one of their rows is the next even number.
                MATCHER.addURI(AUTHORITY, volume + "/" + paths[i], 2 * i + 1);
                MATCHER.addURI(AUTHORITY, volume + "/" + paths[i] + "/#", 2 * i + 2);
            }
        }
    }

    private static final String[] AUDIO_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT", "title TEXT",
            "artist TEXT", "album TEXT", "album_artist TEXT", "composer TEXT", "genre TEXT",
            "artist_id INTEGER", "album_id INTEGER", "duration INTEGER", "track INTEGER", "year INTEGER",
            "date_added INTEGER", "date_modified INTEGER", "bookmark INTEGER", "is_music INTEGER DEFAULT 1",
            "is_ringtone INTEGER DEFAULT 0", "is_alarm INTEGER DEFAULT 0", "is_notification INTEGER DEFAULT 0",
            "is_podcast INTEGER DEFAULT 0", "is_pending INTEGER DEFAULT 0", "is_favorite INTEGER DEFAULT 0"};

    private static final String[] VIDEO_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT", "title TEXT",
            "artist TEXT", "album TEXT", "duration INTEGER", "width INTEGER", "height INTEGER",
            "resolution TEXT", "orientation INTEGER", "date_added INTEGER", "date_modified INTEGER",
            "datetaken INTEGER", "bookmark INTEGER", "is_pending INTEGER DEFAULT 0", "is_favorite INTEGER DEFAULT 0"};

    /**
     * Run after each audio write: every (album, artist) pair and every artist gets a lasting id,
     * which the rows then carry.
     */
    private static final String[] DERIVE_AUDIO_IDS = {
            "INSERT INTO artists (artist) SELECT DISTINCT artist FROM audio"
                    + " WHERE NOT EXISTS (SELECT 1 FROM artists WHERE artists.artist IS audio.artist)",
            "INSERT INTO albums (album, artist) SELECT DISTINCT album, artist FROM audio WHERE NOT EXISTS"
                    + " (SELECT 1 FROM albums WHERE albums.album IS audio.album AND albums.artist IS audio.artist)",
            "UPDATE audio SET artist_id = (SELECT _id FROM artists WHERE artists.artist IS audio.artist),"
                    + " album_id = (SELECT _id FROM albums WHERE albums.album IS audio.album"
                    + " AND albums.artist IS audio.artist)"};

    private static final String DERIVE_RESOLUTION =
            "UPDATE video SET resolution = width || 'x' || height WHERE width > 0 AND height > 0";

    /**
     * The helper is built with no database name, so every row is lost along with the provider.
     * Android's media store, by contrast, keeps its database on disk and rescans files on its own;
     * here rows exist only when something inserts them.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // No file name: the database lives in memory as long as the provider.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createTable("audio", AUDIO_COLUMNS));
                db.execSQL(createTable("video", VIDEO_COLUMNS));
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, artist TEXT,"
                        + " UNIQUE (album, artist))");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER UNIQUE,"
                        + " _data TEXT)");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, artist, artist_id,"
                        + " count(*) AS numsongs, count(*) AS numsongs_by_artist, min(year) AS minyear,"
                        + " max(year) AS maxyear, (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id)"
                        + " AS album_art FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist,"
                        + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                StringBuilder members = new StringBuilder("CREATE VIEW playlist_members AS SELECT m._id AS _id,"
                        + " m.playlist_id AS playlist_id, m.audio_id AS audio_id, m.play_order AS play_order");
                for (String column : AUDIO_COLUMNS) {
                    String name = column.substring(0, column.indexOf(' '));
                    members.append(", a.").append(name).append(" AS ").append(name);
                }
                db.execSQL(members.append(" FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id").toString());
                // As on Android, a song or playlist that goes takes its memberships with it.
                db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio"
                        + " BEGIN DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists"
                        + " BEGIN DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String createTable(String name, String[] columns) {
        return "CREATE TABLE " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + String.join(", ", columns) + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        // Rows whose is_pending is 1 come back like any other row. From Android 10, Android's
        // media store leaves pending items out of a query unless the caller asks to include them.
        Cursor cursor = helper.getReadableDatabase().query(table(match, false), projection,
                selection(match, selection), selectionArgs(uri, match, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000;
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (match) {
            case AUDIO:
            case VIDEO:
                MediaHeaders headers = fillFromFile(values, match == VIDEO);
                putIfAbsent(values, MediaStore.MediaColumns.DATE_ADDED, now);
                id = db.insertOrThrow(table(match, true), null, values);
                deriveColumns(db, match);
                if (headers != null) {
                    headers.publish(values.getAsString(MediaStore.MediaColumns.DATA),
                            ContentUris.withAppendedId(uri, id).toString());
                }
                break;
            case PLAYLISTS:
                putIfAbsent(values, MediaStore.Audio.Playlists.DATE_ADDED, now);
                putIfAbsent(values, MediaStore.Audio.Playlists.DATE_MODIFIED, now);
                id = db.insertOrThrow("playlists", null, values);
                break;
            case MEMBERS:
                values.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, uri.getPathSegments().get(3));
                id = db.insertOrThrow("audio_playlists_map", null, values);
                break;
            case ALBUM_ART:
                if (values.getAsLong(MediaStore.Audio.Media.ALBUM_ID) == null) {
                    throw new IllegalArgumentException("Album art needs an album_id: " + uri);
                }
                db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                id = values.getAsLong(MediaStore.Audio.Media.ALBUM_ID);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table = table(match, true);
        if (table == null) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        if (match == AUDIO || match == AUDIO_ID) {
            values = new ContentValues(values);
            for (String key : new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}) {
                if (values.containsKey(key) && values.get(key) == null) {
                    values.put(key, MediaStore.UNKNOWN_STRING);
                }
            }
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.update(table, values, selection(match, selection), selectionArgs(uri, match, selectionArgs));
        deriveColumns(db, match);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table = table(match, true);
        if (table == null) {
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        // Only the database rows go; the file named by _data stays on disk. Android's media store
        // deletes a media file along with its row.
        int count = helper.getWritableDatabase().delete(table, selection(match, selection),
                selectionArgs(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Opens the file of an album's art (content://media/external/audio/albumart/&lt;album id&gt;), a
     * song or a video.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != ALBUM_ART_ID && match != AUDIO_ID && match != VIDEO_ID) {
            throw new FileNotFoundException("No file for " + uri);
        }
        String path = null;
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match != AUDIO_ID && match != VIDEO_ID) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * The table or view a URI reads from, or writes to (null where its rows can't be written).
     */
    private static String table(int match, boolean forWriting) {
        switch (match) {
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            case ALBUMS:
            case ALBUM_ID:
                return forWriting ? null : "album_info";
            case ARTISTS:
            case ARTIST_ID:
                return forWriting ? null : "artist_info";
            case PLAYLISTS:
            case PLAYLIST_ID:
                return "playlists";
            case MEMBERS:
            case MEMBER_ID:
                return forWriting ? "audio_playlists_map" : "playlist_members";
            case ALBUM_ART:
            case ALBUM_ART_ID:
                return "album_art";
            default:
                return "video";
        }
    }

    /**
     * The caller's selection, narrowed to the playlist of a members URI and to the row of an item
     * URI (an album's art is named by its album id).
     */
    private static String selection(int match, String selection) {
        if (match == MEMBERS || match == MEMBER_ID) {
            selection = DatabaseUtils.concatenateWhere(selection, MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?");
        }
        if (match % 2 == 0) {
            selection = DatabaseUtils.concatenateWhere(selection,
                    (match == ALBUM_ART_ID ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.MediaColumns._ID) + "=?");
        }
        return selection;
    }

    private static String[] selectionArgs(Uri uri, int match, String[] selectionArgs) {
        if (match == MEMBERS || match == MEMBER_ID) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
        }
        if (match % 2 == 0) {
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        return selectionArgs;
    }

    /**
     * What the media store fills in itself for a new file's row: its name, title, size, dates, an
     * unknown artist and album, and the duration (and a video's width and height) from the file,
     * whose headers are returned (null when there is no file).
     */
    private static MediaHeaders fillFromFile(ContentValues values, boolean video) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        if (!video) {
            for (String key : new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM}) {
                if (values.get(key) == null) {
                    values.put(key, MediaStore.UNKNOWN_STRING);
                }
            }
        }
        if (path == null) {
            return null;
        }
        File file = new File(path);
        String name = file.getName();
        putIfAbsent(values, MediaStore.MediaColumns.DISPLAY_NAME, name);
        putIfAbsent(values, MediaStore.MediaColumns.TITLE,
                name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!file.isFile()) {
            return null;
        }
        putIfAbsent(values, MediaStore.MediaColumns.SIZE, file.length());
        putIfAbsent(values, MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        MediaHeaders headers = MediaHeaders.read(file);
        putIfAbsent(values, MediaStore.MediaColumns.DURATION, headers.duration);
        if (video && headers.width > 0) {
            putIfAbsent(values, MediaStore.MediaColumns.WIDTH, headers.width);
            putIfAbsent(values, MediaStore.MediaColumns.HEIGHT, headers.height);
        }
        return headers;
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (values.get(key) == null) {
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else {
                values.put(key, (Long) value);
            }
        }
    }

    private static void deriveColumns(SQLiteDatabase db, int match) {
        if (match == AUDIO || match == AUDIO_ID) {
            for (String sql : DERIVE_AUDIO_IDS) {
                db.execSQL(sql);
            }
        } else if (match == VIDEO || match == VIDEO_ID) {
            db.execSQL(DERIVE_RESOLUTION);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
