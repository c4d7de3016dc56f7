package com.tellevik.play.video.music.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tellevik.play.video.music.model.Folder;
import com.tellevik.play.video.music.model.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static helpers that read and change the video rows of the media store.
 */
public class MediaScanner {

    private static final Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT
    };

    /**
     * Every video, newest first.
     */
    public static List<VideoItem> getAllVideos(Context context) {
        return queryVideos(context, null, null);
    }

    /**
     * The videos of pref_list_history_video ("12,7,3,": ids, newest first, each ending in a
     * comma), in that order. Ids whose video is gone are left out.
     */
    public static List<VideoItem> getHistoryVideos(Context context) {
        List<VideoItem> history = new ArrayList<>();
        if (context == null) {
            return history;
        }
        String stored = IntentHelper.getPreferences(context).getString("pref_list_history_video", "");
        List<String> ids = new ArrayList<>();
        for (String id : stored.split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                ids.add(id.trim());
            }
        }
        if (ids.isEmpty()) {
            return history;
        }

        String selection = MediaStore.Video.Media._ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        Map<String, VideoItem> byId = new HashMap<>();
        for (VideoItem video : queryVideos(context, selection, ids.toArray(new String[0]))) {
            byId.put(String.valueOf(video.getId()), video);
        }
        for (String id : ids) {
            VideoItem video = byId.get(id);
            if (video != null) {
                history.add(video);
            }
        }
        return history;
    }

    /**
     * One Folder per folder that holds videos, with the number of videos directly inside it,
     * ordered by path. A video at "/sdcard/Movies/a.mp4" counts for "/sdcard/Movies", named
     * "Movies".
     */
    public static List<Folder> getVideoFolders(Context context) {
        TreeMap<String, Integer> counts = new TreeMap<>();
        for (VideoItem video : queryVideos(context, null, null)) {
            String path = video.getPath();
            int slash = path.lastIndexOf("/");
            if (slash < 0) {
                continue;
            }
            String folder = path.substring(0, slash);
            Integer count = counts.get(folder);
            counts.put(folder, count == null ? 1 : count + 1);
        }

        List<Folder> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String path = entry.getKey();
            String name = path.substring(path.lastIndexOf("/") + 1);
            folders.add(new Folder(TextUtils.isEmpty(name) ? path : name, path, entry.getValue()));
        }
        return folders;
    }

    /**
     * The videos inside a folder and its subfolders, newest first.
     */
    public static List<VideoItem> getVideos(Context context, String folderPath) {
        List<VideoItem> videos = new ArrayList<>();
        if (TextUtils.isEmpty(folderPath)) {
            return videos;
        }
        String prefix = folderPath + "/";
        // LIKE also treats '%' and '_' in the path as wildcards, so the prefix is checked again.
        for (VideoItem video : queryVideos(context, MediaStore.Video.Media.DATA + " LIKE ?",
                new String[]{prefix + "%"})) {
            if (video.getPath().startsWith(prefix)) {
                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * Returns the number of rows removed.
     */
    public static int deleteVideo(Context context, long videoId) {
        if (context == null) {
            return 0;
        }
        return context.getContentResolver().delete(VIDEO_URI, MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(videoId)});
    }

    /**
     * Writes a renamed video's file name (its title) and path. Returns the number of rows
     * changed.
     */
    public static int updateVideo(Context context, String title, String path, long videoId) {
        if (context == null) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.DATA, path);
        return context.getContentResolver().update(VIDEO_URI, values, MediaStore.Video.Media._ID + "=?",
                new String[]{String.valueOf(videoId)});
    }

    /**
     * Rows without a path are skipped. A row without a name is named after its file.
     */
    private static List<VideoItem> queryVideos(Context context, String selection, String[] selectionArgs) {
        List<VideoItem> videos = new ArrayList<>();
        if (context == null) {
            return videos;
        }
        Cursor cursor = context.getContentResolver().query(VIDEO_URI, PROJECTION, selection, selectionArgs,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return videos;
        }
        try {
            int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            int widthColumn = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                String name = nameColumn >= 0 ? cursor.getString(nameColumn) : null;
                if (TextUtils.isEmpty(name)) {
                    name = path.substring(path.lastIndexOf("/") + 1);
                }
                long duration = durationColumn >= 0 ? cursor.getLong(durationColumn) : 0;
                videos.add(new VideoItem(cursor.getLong(idColumn), name, path, duration,
                        getResolution(cursor, widthColumn, heightColumn)));
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    /**
     * "1280x720", or null when the store has no width or height for the video.
     */
    private static String getResolution(Cursor cursor, int widthColumn, int heightColumn) {
        if (widthColumn < 0 || heightColumn < 0 || cursor.isNull(widthColumn) || cursor.isNull(heightColumn)) {
            return null;
        }
        int width = cursor.getInt(widthColumn);
        int height = cursor.getInt(heightColumn);
        if (width <= 0 || height <= 0) {
            return null;
        }
        return width + "x" + height;
    }
}
