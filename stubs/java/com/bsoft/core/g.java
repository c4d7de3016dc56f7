/*
 * Stand-in for the maker's dialog helper, called `g` by SplashActivity and MainActivity
 * (com.bsoft.core), written from the app's calls: the permission-refused dialog and the buy-pro
 * prompt. (Its "our apps" dialog is GiftDialog.) Nothing here marks the app paid.
 */
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class g {

    private g() {
    }

    /**
     * Tells that the permissions were refused. One button opens the app's settings screen,
     * started for requestCode so the caller can check again on return; the other runs listener.
     */
    public static void a(Activity activity, int requestCode, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("The app needs the storage permission to list your music and videos.")
                .setCancelable(false)
                .setPositiveButton("Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }

    /**
     * Offers the pro version. Its button opens the store page of proPackage, started for
     * requestCode.
     */
    public static void a(Activity activity, String proPackage, int requestCode) {
        new AlertDialog.Builder(activity)
                .setMessage("Get the pro version, with no ads?")
                .setPositiveButton("Buy", (dialog, which) -> {
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + proPackage)), requestCode);
                    } catch (ActivityNotFoundException e) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + proPackage)), requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
