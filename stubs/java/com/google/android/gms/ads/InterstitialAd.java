/*
 * Stand-in for the ad service's interstitial (full-screen) ad. It shows no ad and opens no
 * connection: a load reports "no ad" through the listener, so the splash goes on, and it is never
 * loaded, so show is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Sets the ad unit id. The stand-in has no ad unit to ask.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Loads an ad. The "no ad" result is posted to the main thread, as a real load would arrive
     * later, so a listener set right after this call still hears it.
     */
    public void loadAd(AdRequest adRequest) {
        // The library's loadAd throws IllegalStateException when no ad unit id is set; this stub
        // ignores the id.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Whether an ad is loaded: never.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the loaded ad. Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
