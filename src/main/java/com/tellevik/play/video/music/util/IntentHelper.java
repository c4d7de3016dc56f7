package com.tellevik.play.video.music.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.tellevik.play.video.music.MyApplication;
import com.tellevik.play.video.music.R;
import com.tellevik.play.video.music.model.Song;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers: the app's preferences, time formatting for the seek bars, and the intents that
 * open the store, e-mail, share and ringtone screens, plus small media store edits.
 */
public class IntentHelper {

    private static final String PREFERENCES_NAME = "app_prefs";
    private static final String FOLDER_PREFERENCES_NAME = "folder_prefs";

    /**
     * The preferences every screen and the playback service share.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Song counts per folder path, rewritten by each full scan in MediaQueries.querySongs.
     */
    public static SharedPreferences getFolderPreferences(Context context) {
        return context.getSharedPreferences(FOLDER_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Milliseconds as "m:ss"-style text: 65000 gives "01:05", 3723000 gives "1:02:03".
     */
    public static String formatDuration(long millis) {
        long totalSeconds = Math.max(millis, 0) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The seek bars run from 0 to 100. A position of 30000 in 120000 gives 25; no duration gives 0.
     */
    public static int getProgressPercentage(long currentMillis, long totalMillis) {
        if (totalMillis <= 0) {
            return 0;
        }
        long percentage = currentMillis * 100 / totalMillis;
        return (int) Math.max(0, Math.min(100, percentage));
    }

    /**
     * The inverse of getProgressPercentage: progress 25 of 120000 gives 30000.
     */
    public static int progressToMillis(int progress, int totalMillis) {
        return (int) ((long) progress * totalMillis / 100);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Ads show unless the pro version is installed.
     */
    public static boolean shouldShowAds(Context context) {
        return !isPackageInstalled(MyApplication.PRO_PACKAGE_NAME, context.getPackageManager());
    }

    /**
     * Opens the store page of a package in the store app, or on the web when no store app is
     * there.
     */
    public static void openStore(Context context, String packageName) {
        openMarketOrWeb(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    /**
     * Opens the store's list of the publisher's apps; the publisher is the second part of this
     * app's package name.
     */
    public static void openMoreApps(Context context) {
        String[] parts = context.getPackageName().split("\\.");
        String publisher = parts.length > 1 ? parts[1] : parts[0];
        openMarketOrWeb(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher);
    }

    /**
     * Starts another app, or opens its store page when it is not installed.
     */
    public static void openApp(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            openStore(context, packageName);
            return;
        }
        startActivity(context, launchIntent);
    }

    /**
     * Opens an e-mail app with the address and subject filled in.
     */
    public static void sendFeedback(Context context, String subject, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(context, intent);
    }

    /**
     * Makes the song the phone's ringtone. From API 23 this needs the write-settings grant, which
     * the callers ask for first; without it nothing changes.
     */
    public static void setAsRingtone(Context context, Song song) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            ToastHelper.show(context, R.string.write_settings_permission_denied, Toast.LENGTH_SHORT);
            return;
        }
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, songUri);
        } catch (SecurityException e) {
            ToastHelper.show(context, R.string.write_settings_permission_denied, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Offers an audio file to other apps through the app's FileProvider.
     */
    public static void shareFile(Context context, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getUriForFile(context, new File(path)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(context, Intent.createChooser(shareIntent, context.getString(R.string.share_to)));
    }

    /**
     * Removes a song's row from the media store and returns the number of rows removed.
     */
    public static int deleteFromMediaStore(Context context, long songId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes a renamed song's title, path and file name to its media store row. Returns true when
     * the row was changed.
     */
    public static boolean updateMediaStore(Context context, Song song) {
        if (context == null) {
            return false;
        }
        String path = song.getPath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, path.substring(path.lastIndexOf("/") + 1));
        int rows = context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
        return rows > 0;
    }

    private static void openMarketOrWeb(Context context, String marketUrl, String webUrl) {
        try {
            startActivityOrThrow(context, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            startActivityOrThrow(context, intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(e.toString());
        }
    }

    /**
     * A context that is not an activity needs a new task to start one.
     */
    private static void startActivityOrThrow(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
