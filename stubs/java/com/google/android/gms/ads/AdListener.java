/*
 * Stand-in for the ad service's AdListener (com.google.android.gms.ads): the callbacks that
 * AdView and the interstitial report to. With no ad service, only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

/**
 * The library's AdListener also has onAdOpened, onAdClosed and further callbacks; this stub has
 * only these two.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
