package com.tellevik.play.video.music;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellevik.play.video.music.host.AppHost;

import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;

/**
 * What a user does on the music screens: tap a text, a row's "More", a tab or a toolbar item.
 */
@Config(qualifiers = "h1200dp")
public abstract class MusicScreenTest extends AppTest {

    /** Types text into the topmost shown text field (an input dialog's). */
    protected static void enter(Activity activity, String text) {
        EditText field = null;
        for (View window : windows(activity)) {
            EditText found = field(window);
            field = found != null ? found : field;
        }
        assertNotNull(field);
        field.setText(text);
    }

    private static EditText field(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown view with this text (or its clickable parent), topmost window first. */
    protected static void tap(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no \"" + text + "\" in " + AppHost.visibleTexts(activity), view);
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

    /** Taps "More" on the row that shows this text. */
    protected static void tapMore(Activity activity, String rowText) {
        View view = find(activity, rowText);
        assertNotNull("no row " + rowText + " in " + AppHost.visibleTexts(activity), view);
        View more = null;
        while (more == null && view.getParent() instanceof View) {
            view = (View) view.getParent();
            more = shown(view, "More");
        }
        assertNotNull(more);
        more.performClick();
        AppHost.idle(1000);
    }

    /** Shows tab index of the music home and returns its page. */
    protected static Fragment showTab(Activity activity, int index) {
        Fragment home = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_layout);
        ViewPager pager = home.requireView().findViewById(R.id.view_pager);
        pager.setCurrentItem(index, false);
        AppHost.idle(1000);
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /** Picks an item of the music home's toolbar menu. */
    protected static void toolbarItem(Activity activity, int itemId) {
        Fragment home = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_layout);
        Toolbar toolbar = home.requireView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle(1000);
    }

    /** The texts among these that the screen's content (not the player panel) shows, in order. */
    protected static List<String> shownOf(Activity activity, String... candidates) {
        List<String> found = new ArrayList<>();
        collect(activity.findViewById(R.id.content_layout), Arrays.asList(candidates), found);
        return found;
    }

    private static void collect(View view, List<String> candidates, List<String> found) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && candidates.contains(((TextView) view).getText().toString())) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), candidates, found);
            }
        }
    }

    private static View find(Activity activity, String text) {
        List<View> windows = windows(activity);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = shown(windows.get(i), text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        windows.add(activity.getWindow().getDecorView());
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams && ((WindowManager.LayoutParams)
                    window.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                windows.add(window);
            }
        }
        return windows;
    }

    private static View shown(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
