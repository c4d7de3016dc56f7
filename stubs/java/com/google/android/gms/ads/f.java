/*
 * Stand-in for the ad service's interstitial (full-screen) ad, called `f` by SplashActivity. It
 * shows no ad and opens no connection: a load reports "no ad" through the listener, so the splash
 * goes on, and it is never loaded, so show is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    private AdListener adListener;

    public f(Context context) {
    }

    /**
     * Sets the ad unit id. The stand-in has no ad unit to ask.
     */
    public void a(String adUnitId) {
    }

    /**
     * Loads an ad. The "no ad" result is posted to the main thread, as a real load would arrive
     * later, so a listener set right after this call still hears it.
     */
    public void a(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void a(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Whether an ad is loaded: never.
     */
    public boolean c() {
        return false;
    }

    /**
     * Shows the loaded ad. Nothing is ever loaded, so there is nothing to show.
     */
    public void f() {
    }
}
