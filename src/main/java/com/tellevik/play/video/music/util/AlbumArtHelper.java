/*
 * Saves a bitmap as album art in two steps. First it writes a JPEG under the app's private
 * albumthumbs folder. Then it replaces the album's album-art row in the media store with one whose
 * data column holds that file's path. The file is written before any row points at it, and if the
 * row step throws, the new file is removed again.
 */
package com.tellevik.play.video.music.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Stores a picture as an album's art in the media store, where MediaQueries.getAlbumArtUri and
 * getAlbumArt find it.
 */
public class AlbumArtHelper {

    /**
     * The album-art table of the external media store. Appending an album id addresses that
     * album's row, as the delete below does.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Writes the bitmap as a JPEG file in the app's files, drops the album's old art row and
     * inserts one that points at the new file. Returns false for a null bitmap or when the file
     * or the row can't be written.
     */
    public static boolean saveAlbumArt(Context context, Bitmap bitmap, long albumId) {
        if (context == null || bitmap == null) {
            return false;
        }
        File folder = new File(context.getFilesDir(), "albumthumbs");
        // mkdirs runs only when the folder is missing, and if it fails the save ends before any
        // file or row is touched.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        // A new name each time, so that no cache serves the old picture under the old name.
        File artFile = new File(folder, albumId + "_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(artFile)) {
            // Quality 90 of 100. If compress returns false, the row step never runs, so the store
            // keeps its old art.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        } catch (Exception e) {
            AppLog.error(e.toString());
            return false;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            // Removes the current row so the insert does not sit beside it; when the album has no
            // row, the delete just matches nothing.
            resolver.delete(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), null, null);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
            values.put(MediaStore.MediaColumns.DATA, artFile.getPath());
            return resolver.insert(ALBUM_ART_URI, values) != null;
        } catch (Exception e) {
            AppLog.error(e.toString());
            artFile.delete();
            return false;
        }
    }
}
