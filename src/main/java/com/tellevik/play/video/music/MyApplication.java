/*
 * Prepares process-wide state before any screen runs: it installs MultiDex when the base context
 * is attached, then configures the shared ImageLoader singleton in onCreate. Android calls
 * attachBaseContext before onCreate, so MultiDex is already installed when configure runs.
 */
package com.tellevik.play.video.music;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

    public static final String PRO_PACKAGE_NAME = "com.tellevik.play.video.music.pro";

    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        configure();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files can be loaded by
        // startup code that follows.
        MultiDex.install(base);
    }

    private void configure() {
        initImageLoader();
    }

    /**
     * Runs from onCreate, so this setup is done before any adapter calls ImageLoader.getInstance().
     */
    public void initImageLoader() {
        // Images fade in over 200 ms, and neither the memory cache nor the disk cache is used, so
        // every request loads the image from its source.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        // LIFO handles the newest request first, so rows just scrolled into view load before rows
        // already scrolled past.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(options);
        // Initialize the image loader with this configuration.
        ImageLoader.getInstance().init(config.build());
    }
}
