/*
 * Stand-in for the maker's native ad helper NativeAdLoader (com.bsoft.core), written from the
 * app's calls. No ad service is used: load puts nothing into the container and reports the failed
 * load to the listener.
 */
package com.bsoft.core;

import android.content.Context;
import android.view.ViewGroup;

public class NativeAdLoader {
    /**
     * The error code reported to the listener: no ad to fill the slot.
     */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    private NativeAdLoader() {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void load() {
        if (adListener != null) {
            adListener.onAdFailed(ERROR_CODE_NO_FILL);
        }
    }

    public interface AdListener {
        void onAdLoaded();

        void onAdFailed(int errorCode);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setContainer(ViewGroup container) {
            return this;
        }

        public Builder setLayout(int layoutId) {
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            return this;
        }

        public NativeAdLoader build() {
            return new NativeAdLoader();
        }
    }
}
