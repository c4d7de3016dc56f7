/*
 * Stand-in for the maker's exit dialog, called `f` by MainActivity (com.bsoft.core), written from
 * the app's calls. It shows no ad: a() asks whether to exit, and OK runs the caller's callback.
 */
package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;

public class f {
    private final Activity activity;
    private final Runnable onExit;

    private f(Activity activity, Runnable onExit) {
        this.activity = activity;
        this.onExit = onExit;
    }

    /**
     * Shows the exit dialog. Returns true: the dialog was shown.
     */
    public boolean a() {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the app?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onExit.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    public static class a {
        private final Activity activity;
        private final Runnable onExit;

        /**
         * The ad unit id names the native ad of the maker's dialog; the stand-in shows none.
         */
        public a(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
            this.onExit = onExit;
        }

        /**
         * Switches of the maker's dialog that the caller sets; the stand-in has nothing they change.
         */
        public a a(boolean enabled) {
            return this;
        }

        public a b(boolean enabled) {
            return this;
        }

        public f a() {
            return new f(activity, onExit);
        }
    }
}
