package com.tellevik.play.video.music;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellevik.play.video.music.host.AppHost;

import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * What a user does on the music screens: tap a text, a row's "More", a tab or a toolbar item, type.
 */
@Config(qualifiers = "h1200dp")
public abstract class MusicScreenTest extends AppTest {

    /** The sample songs' titles. */
    protected static final String[] SONGS = {"Low Tide", "Polar Night", "Mile Marker", "Side Street", "Morning Call"};

    /** Taps the shown view with this text (or its clickable parent), topmost window first. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // A dialog's list item: its list takes the click.
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                AppHost.idle(1000);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle(1000);
    }

    /** The list row that shows this text. */
    protected static View row(Activity activity, String text) {
        View view = find(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Taps "More" on the row that shows this text. */
    protected static void tapMore(Activity activity, String rowText) {
        for (View view : shownViews(row(activity, rowText))) {
            if (hasText(view, "More")) {
                view.performClick();
                AppHost.idle(1000);
                return;
            }
        }
        throw new AssertionError("no More on " + rowText);
    }

    /** Types text into the topmost shown text field (an input dialog's). */
    protected static void enter(Activity activity, String text) {
        EditText field = null;
        for (View window : AppHost.windows(activity)) {
            for (View view : shownViews(window)) {
                field = view instanceof EditText ? (EditText) view : field;
            }
        }
        assertNotNull(field);
        field.setText(text);
    }

    /** Shows tab index of the music home. */
    protected static void showTab(Activity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.content_layout).findViewById(R.id.view_pager);
        pager.setCurrentItem(index, false);
        AppHost.idle(1000);
    }

    /** Picks an item of the music home's toolbar menu. */
    protected static void toolbarItem(FragmentActivity activity, int itemId) {
        Toolbar toolbar = activity.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                .requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle(1000);
    }

    /** The texts among these that the screen's content (not the player panel) shows, in order. */
    protected static List<String> shownOf(Activity activity, String... candidates) {
        List<String> found = new ArrayList<>();
        for (View view : shownViews(activity.findViewById(R.id.content_layout))) {
            if (view instanceof TextView && Arrays.asList(candidates).contains(((TextView) view).getText().toString())) {
                found.add(((TextView) view).getText().toString());
            }
        }
        return found;
    }

    private static View find(Activity activity, String text) {
        List<View> windows = AppHost.windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            for (View view : shownViews(windows.get(i))) {
                if (hasText(view, text)) {
                    return view;
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + AppHost.visibleTexts(activity));
    }

    private static boolean hasText(View view, String text) {
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    /** The activity's window, then its dialogs' and popups'. */
    /** The views under root that show on screen, in view order. */
    private static List<View> shownViews(View root) {
        List<View> views = new ArrayList<>();
        addShown(root, views);
        return views;
    }

    private static void addShown(View view, List<View> views) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            views.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                addShown(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
