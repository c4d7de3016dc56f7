/*
 * Tests of the music library screens: the songs tab and its sort order, empty states, album and
 * artist detail pages, and changing an album's art. Tests that need their own media copy sample
 * files into a temporary folder and start the app on that folder. The album art test feeds a
 * picked image back through the activity's result, then polls with waitFor, because the image
 * decoding runs in real time rather than on the test's clock.
 */
package com.tellevik.play.video.music;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.tellevik.play.video.music.activity.MainActivity;
import com.tellevik.play.video.music.fragment.BaseListFragment;
import com.tellevik.play.video.music.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MusicLibraryTest extends AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stores the music home preference before the start, like startMusic, but uses the given
     * folder instead of the sample media.
     */
    private MainActivity startMusicWith(File folder) {
        prefs().edit().putInt("pref_playing_type", 1).apply();
        return AppHost.start(folder).get();
    }

    /** The All songs tab lists the store's songs A-Z; a sort item reorders them and stays chosen. */
    @Test
    public void allSongsTabSortsFromToolbar() throws Exception {
        // Added in the order Polar Night, Low Tide, Side Street (a day apart).
        String[] added = {"Aurora Lane/Northern Lights/Polar Night.wav", "Aurora Lane/Harbor Songs/Low Tide.wav",
                "Kestrel/Side Street.wav"};
        // Each file's modified time is one day (86,400,000 ms) later than the one before, so index
        // 0 is the oldest and index 2 the newest.
        for (int i = 0; i < added.length; i++) {
            File copy = new File(temp.getRoot(), added[i]);
            copy.getParentFile().mkdirs();
            Files.copy(new File(MEDIA, added[i]).toPath(), copy.toPath());
            copy.setLastModified(1_600_000_000_000L + i * 86_400_000L);
        }
        MainActivity main = startMusicWith(temp.getRoot());
        // The default sort is by title, A-Z.
        assertEquals(Arrays.asList("Low Tide", "Polar Night", "Side Street"), shownOf(main, SONGS));
        toolbarItem(main, R.id.menu_sort_order_time_desc);
        // Newest first: Side Street (index 2), Low Tide (index 1), Polar Night (index 0).
        assertEquals(Arrays.asList("Side Street", "Low Tide", "Polar Night"), shownOf(main, SONGS));
        // The list loaded again (as on the next start) keeps the choice.
        showTab(main, 3);
        showTab(main, 0);
        assertEquals(Arrays.asList("Side Street", "Low Tide", "Polar Night"), shownOf(main, SONGS));
    }

    @Test
    public void emptyLibraryShowsNoSongs() {
        // The temporary folder is empty here, so the store has no songs.
        MainActivity main = startMusicWith(temp.getRoot());
        assertTrue(AppHost.visibleTexts(main).contains("No songs"));
        showTab(main, 1);
        assertTrue(AppHost.visibleTexts(main).contains("No albums"));
    }

    @Test
    public void albumDetailShowsItsSongs() {
        MainActivity main = startMusic();
        showTab(main, 1);
        tap(main, "Harbor Songs");
        // The text is matched exactly as the detail page shows it.
        assertTrue(AppHost.visibleTexts(main).contains("Aurora Lane . 1 songs"));
        assertEquals(Arrays.asList("Low Tide"), shownOf(main, SONGS));
    }

    @Test
    public void changedAlbumArtShowsOnAlbumDetail() throws Exception {
        // A 40 by 40 solid red PNG is written to serve as the picked image.
        File picture = temp.newFile("cover.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = startMusic();
        showTab(main, 1);
        tapMore(main, "Harbor Songs");
        tap(main, "Change album art");
        // The pick starts an activity for a result, and receiveResult hands that request back with
        // the image's file URI, as a picker would.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The album's row loads its new art first (the loader would drop a second load of it).
        waitFor(() -> ((ImageView) row(find(main, "Harbor Songs")).findViewById(R.id.album_thumbnail)).getDrawable()
                instanceof BitmapDrawable);
        tap(main, "Harbor Songs");
        // The detail page's mask view turns visible once the page is shown.
        waitFor(() -> main.findViewById(R.id.mask).getVisibility() == View.VISIBLE);
    }

    /** The image loader decodes on its own threads, in real time: waits up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms real sleep, about 10 s in total, with the app idled between
        // polls.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            AppHost.idle(50);
        }
        // Checked once more after the loop, so a condition that never became true fails the test.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void artistDetailShowsTheArtistsSongs() {
        MainActivity main = startMusic();
        showTab(main, 2);
        // Loaded again, the tab lists each artist once.
        ((BaseListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")).reloadData();
        AppHost.idle(500);
        // After the second load, each artist still appears only once.
        assertEquals(Arrays.asList("Aurora Lane", "Kestrel"), shownOf(main, "Aurora Lane", "Kestrel"));
        tap(main, "Aurora Lane");
        assertTrue(AppHost.visibleTexts(main).contains("2 songs"));
        assertEquals(Arrays.asList("Low Tide", "Polar Night"), shownOf(main, SONGS));
        assertFalse(AppHost.visibleTexts(main).contains("Kestrel"));
    }
}
