// Host part (test scope): the start steps that Android does for the app, done under Robolectric.
package com.tellevik.play.video.music.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the start: what Android itself does for the app on a phone, done under
 * Robolectric. It registers the media-store stand-in (MediaStoreProvider) and fills it from a folder
 * the way the media scanner would, lets Robolectric's MediaPlayer know each file's duration, grants
 * the permissions a user would grant, runs the app's services, starts SplashActivity and lets its
 * tasks and handlers run until it opens MainActivity, and shows what the screen shows (its texts and
 * a PNG screenshot). StartApp and the tests start the app through these steps.
 */
public final class AppHost {

    /**
     * How far the clock moves between two looks at the app, in milliseconds.
     */
    private static final long STEP = 50;

    /**
     * What the media scanner takes in: audio as &lt;artist&gt;/&lt;album&gt;/&lt;title&gt;.&lt;ext&gt;, video anywhere.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] types = {"mp3", "audio/mpeg", "wav", "audio/x-wav", "m4a", "audio/mp4", "flac", "audio/flac",
                "ogg", "audio/ogg", "mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "webm", "video/webm"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    /**
     * The app's services that the host runs, by class name, as Android keeps one of each.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private static int lastStartId = 0;
    /**
     * The application the host's hooks and services belong to; each test has a new one.
     */
    private static Application hostedApplication;

    /**
     * AsyncTasks handed to a background thread and not yet done.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();

    /**
     * What drawFrame draws the windows into.
     */
    private static Bitmap frame;

    private AppHost() {
    }

    /**
     * The whole start: media store filled from mediaFolder, permissions granted, SplashActivity
     * started, and the MainActivity it opens, once its first screen has loaded.
     */
    public static ActivityController<MainActivity> start(File mediaFolder) {
        registerMediaStore();
        scanFolder(mediaFolder);
        grantPermissions();
        return startApp();
    }

    /**
     * Registers the media-store stand-in for the authority "media".
     */
    public static MediaStoreProvider registerMediaStore() {
        hostApplication();
        return Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStoreProvider.AUTHORITY).get();
    }

    /**
     * The test's application, with the host's hooks in place once per test: the MediaPlayer reads
     * each data source's duration from its file (a content://media URI is followed to its file),
     * and AsyncTasks run on background threads that idle waits for.
     */
    private static Application hostApplication() {
        Application application = RuntimeEnvironment.getApplication();
        if (hostedApplication != application) {
            hostedApplication = application;
            services.clear();
            lastStartId = 0;
            ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
            // Frames come when the clock reaches them, as on a screen. Otherwise each frame moves the
            // clock on at once, and a view animation that never ends (the spinning cover) would run
            // the app's clock far ahead.
            ShadowChoreographer.setPaused(true);
            ShadowPausedAsyncTask.overrideExecutor(task -> {
                runningTasks.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        runningTasks.decrementAndGet();
                    }
                });
            });
        }
        return application;
    }

    /**
     * Adds every media file under folder to the media store; returns how many rows were added.
     */
    public static int scanFolder(File folder) {
        List<File> files = new ArrayList<>();
        collectFiles(folder, files);
        int added = 0;
        for (File file : files) {
            if (scanFile(folder, file) != null) {
                added++;
            }
        }
        return added;
    }

    /**
     * Adds one file as the media scanner would: audio at &lt;root&gt;/.../&lt;artist&gt;/&lt;album&gt;/&lt;title&gt;.&lt;ext&gt;,
     * with "&lt;unknown&gt;" for the artist and album that fewer folder levels leave out; its title, size,
     * duration (and a video's width and height) come from the store reading the file. Returns the
     * row's URI, or null for a file that is no media file or is in the store already.
     */
    public static Uri scanFile(File root, File file) {
        String name = file.getName();
        String mimeType = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            return null;
        }
        boolean audio = mimeType.startsWith("audio/");
        Uri collection = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor.getCount() > 0) {
                return null;
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        if (audio) {
            Path relative = root.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath());
            int levels = relative.getNameCount();
            // Artist and album come from folder names here, while Android's media scanner reads
            // them from the file's tags.
            values.put(MediaStore.Audio.Media.ARTIST,
                    levels >= 2 ? relative.getName(Math.max(0, levels - 3)).toString() : MediaStore.UNKNOWN_STRING);
            values.put(MediaStore.Audio.Media.ALBUM,
                    levels >= 3 ? relative.getName(levels - 2).toString() : MediaStore.UNKNOWN_STRING);
        }
        return resolver.insert(collection, values);
    }

    private static void collectFiles(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IllegalArgumentException("No media folder at " + folder.getAbsolutePath());
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * The MediaPlayer's view of a data source: a file path, a file:// URI or a content://media URI,
     * with the duration its file's headers give. Null (which the MediaPlayer refuses) when there is
     * no such file.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path;
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            return null;
        }
        if (path == null) {
            return null;
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(path),
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                path = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (RuntimeException e) {
                path = null;
            }
        } else if (path.startsWith(ContentResolver.SCHEME_FILE + ":")) {
            path = Uri.parse(path).getPath();
        }
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return new ShadowMediaPlayer.MediaInfo((int) MediaHeaders.read(new File(path)).duration, 0);
    }

    /**
     * Grants what the app's manifest asks for, as a user who accepts every request does, including
     * the "modify system settings" grant (WRITE_SETTINGS).
     */
    public static void grantPermissions() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(application).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts SplashActivity as the launcher does and runs the app until the splash opens another
     * activity or closes, or 10 s of its clock have passed.
     */
    public static ActivityController<SplashActivity> startSplash() {
        hostApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // buildActivity with only a class gives an intent with no action or category, unlike the
        // launcher's ACTION_MAIN intent with CATEGORY_LAUNCHER.
        runUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null || splash.get().isFinishing(), 10000);
        return splash;
    }

    /**
     * Starts SplashActivity and, once it has opened MainActivity, starts that with the splash's
     * intent and lets its first screen load.
     */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<SplashActivity> splash = startSplash();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("SplashActivity did not open MainActivity; the screen shows "
                    + visibleTexts(splash.get()));
        }
        splash.pause();
        ActivityController<MainActivity> main = startActivity(MainActivity.class, next);
        splash.stop().destroy();
        idle(2000);
        return main;
    }

    /**
     * Starts an activity of the app with the intent another activity started it with (for example
     * from shadowOf(activity).getNextStartedActivity()), as Android does, and runs its first tasks.
     */
    public static <T extends Activity> ActivityController<T> startActivity(Class<T> activityClass, Intent intent) {
        // Android creates a bound service when the activity binds to it; under Robolectric the
        // binding must be ready before the activity asks for it.
        hostApplication();
        // Every service in the manifest is created and its binder registered before the activity
        // starts, while Android creates a service only when it is started or bound.
        prepareServices();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /**
     * The running instance of one of the app's services, or null when it isn't running.
     */
    public static <T extends Service> T service(Class<T> serviceClass) {
        hostApplication();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /**
     * Creates each service of the app's manifest that isn't running and registers its binder for
     * the activities that bind to it.
     */
    private static void prepareServices() {
        Application application = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_SERVICES);
            if (info.services != null) {
                for (ServiceInfo service : info.services) {
                    runningService(new ComponentName(application.getPackageName(), service.name));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> runningService(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            Intent intent = new Intent().setComponent(component);
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                return null;
            }
            services.put(component.getClassName(), controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, controller.get().onBind(intent));
        }
        return controller;
    }

    /**
     * Hands the intents of startService (and, as Robolectric lists them there too, of bindService) to
     * the app's own services, creating a service on its first intent.
     */
    private static void deliverServiceIntents() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApplication = shadowOf(application);
        Intent intent;
        while ((intent = shadowApplication.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !application.getPackageName().equals(component.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> controller = runningService(component);
            if (controller != null) {
                // The start ids come from one counter shared by all services, while Android counts
                // them for each service, and the flags are always 0.
                controller.get().onStartCommand(intent, 0, ++lastStartId);
            }
        }
    }

    /**
     * Lets the app run for millis of its clock: the main looper's due messages, the AsyncTasks and
     * the service intents, in steps of STEP milliseconds.
     */
    public static void idle(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        settle();
        while (SystemClock.uptimeMillis() < end) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(Math.min(STEP, end - SystemClock.uptimeMillis())));
            settle();
            drawFrame();
        }
    }

    /**
     * Lets the app run (as idle does) until done says so, or for at most maxMillis of its clock.
     * Returns whether done said so.
     */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        settle();
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP));
            settle();
            drawFrame();
        }
        return true;
    }

    /**
     * Draws each shown window, as the screen does once a frame, so that views which move in
     * computeScroll while they are drawn (a drawer, a sliding panel) go on moving and settle.
     */
    private static void drawFrame() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                if (frame == null || frame.getWidth() < view.getWidth() || frame.getHeight() < view.getHeight()) {
                    frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                view.draw(new Canvas(frame));
            }
        }
        settle();
    }

    /**
     * Runs what is due now until nothing is left: main looper messages, service intents and the
     * AsyncTasks on their real background threads (waited for, up to 10 s of real time).
     */
    private static void settle() {
        hostApplication();
        long giveUp = System.currentTimeMillis() + 10000;
        boolean framed = false;
        while (true) {
            ShadowLooper.shadowMainLooper().idle();
            deliverServiceIntents();
            if (runningTasks.get() == 0 && ShadowLooper.shadowMainLooper().isIdle()
                    && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null) {
                // A frame that waits for the next vsync runs now, once, as the screen soon would.
                long wait = ShadowChoreographer.getNextVsyncTimeNanos() - SystemClock.uptimeNanos();
                if (framed || wait <= 0) {
                    return;
                }
                ShadowLooper.shadowMainLooper().idleFor(Duration.ofNanos(wait));
                framed = true;
                continue;
            }
            if (System.currentTimeMillis() > giveUp) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * The texts the screen shows: each shown TextView's text with some part on screen, in view order,
     * the activity's window first and then any dialog or popup above it.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : windows(activity)) {
            collectTexts(root, texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * The activity's window and then the other shown windows (dialogs, popups) in the order they
     * were added.
     */
    public static List<View> windows(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        List<View> windows = new ArrayList<>();
        windows.add(decor);
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Other activities' windows are left out; dialogs and popups are of other types.
            if (view != decor && view.isShown() && view.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type
                    != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                windows.add(view);
            }
        }
        return windows;
    }

    /**
     * Draws the screen (the activity's window, and any dialog over a dimmed activity, centred) into
     * a PNG file.
     */
    public static File saveScreenshot(Activity activity, File png) throws IOException {
        List<View> windows = windows(activity);
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (View window : windows.subList(1, windows.size())) {
            canvas.drawColor(0x99000000);
            int[] location = new int[2];
            window.getLocationOnScreen(location);
            int left = location[0] != 0 ? location[0] : (decor.getWidth() - window.getWidth()) / 2;
            int top = location[1] != 0 ? location[1] : (decor.getHeight() - window.getHeight()) / 2;
            canvas.save();
            canvas.translate(left, top);
            window.draw(canvas);
            canvas.restore();
        }
        File parent = png.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
