package com.tellevik.play.video.music;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.a.a.b.a.g;
import com.a.a.b.c.c;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;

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
        // MultiDex.install needs the attached base context and has to run before classes from
        // secondary dex files load, so it stays right after super.attachBaseContext.
        MultiDex.install(base);
    }

    private void configure() {
        initImageLoader();
    }

    /**
     * Runs from onCreate, so this setup is done before any adapter calls d_2.a().
     */
    public void initImageLoader() {
        c_2 options = new c_2.a_2()
                .a(new c(200))
                .d(false)
                .b(false)
                .d();

        e_2.a_2 config = new e_2.a_2(this);
        config.b(3);
        config.a();
        config.a(g.LIFO);
        config.a(options);
        // Initialize the image loader with this configuration.
        d_2.a().a(config.c());
    }
}
