/*
 * Stand-in for the maker's interstitial ad helper, called `c` by MainActivity (com.bsoft.core),
 * written from the app's calls. No ad service is used: it loads nothing and shows nothing.
 */
package com.bsoft.core;

import android.app.Activity;

public class c {

    private c() {
    }

    public static c a(Activity activity) {
        return new c();
    }

    /**
     * Sets the ad unit id. The stand-in has no ad unit to ask.
     */
    public c a(String adUnitId) {
        return this;
    }

    /**
     * A switch of the maker's helper that the caller sets; the stand-in has nothing it changes.
     */
    public c b(boolean enabled) {
        return this;
    }

    /**
     * Loads an ad: there is none.
     */
    public void a() {
    }

    /**
     * Shows the loaded ad: nothing is ever loaded, so nothing is shown.
     */
    public void b() {
    }
}
