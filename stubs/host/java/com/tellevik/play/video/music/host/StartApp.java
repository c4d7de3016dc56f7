// Host part (test scope): the start command, run by Maven as a test class.
package com.tellevik.play.video.music.host;

import com.tellevik.play.video.music.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (run by Maven as a test class, not named *Test so that a plain test run leaves
 * it out): starts the app under Robolectric with the media folder of -Dmedia.dir (default
 * stubs/media), prints the texts the screen shows and saves a PNG screenshot at -Dscreenshot
 * (default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File mediaFolder = new File(System.getProperty("media.dir", "stubs/media"));
        File screenshot = new File(System.getProperty("screenshot", "target/screenshot.png"));

        ActivityController<MainActivity> main = AppHost.start(mediaFolder);

        System.out.println("Media folder: " + mediaFolder.getAbsolutePath());
        System.out.println("The screen shows:");
        for (String text : AppHost.visibleTexts(main.get())) {
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        AppHost.saveScreenshot(main.get(), screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }
}
