/*
 * Stand-in for the maker's banner ad helper BannerAdLoader (com.bsoft.core), written from the
 * app's calls. No ad service is used: load puts nothing into the container, which stays empty.
 */
package com.bsoft.core;

import android.content.Context;
import android.view.ViewGroup;

public class BannerAdLoader {

    private BannerAdLoader() {
    }

    public static BannerAdLoader with(Context context, ViewGroup container) {
        return new BannerAdLoader();
    }

    public BannerAdLoader setAdUnitId(String adUnitId) {
        return this;
    }

    /**
     * Finds no ad, so the container is left empty.
     */
    public void load() {
    }
}
