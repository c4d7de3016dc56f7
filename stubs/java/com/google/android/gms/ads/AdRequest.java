/*
 * Stand-in for the ad service's AdRequest (com.google.android.gms.ads). No ad service is used:
 * a request carries nothing, and every load that takes it reports that no ad was found.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /**
     * The error code that AdView and the interstitial report: no ad to fill the slot.
     */
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Only build is offered here; the library's Builder also has methods such as addKeyword.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
