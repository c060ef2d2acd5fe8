/*
 * Launches the app's launcher activity under Robolectric and prints the visible view tree of its
 * window to standard output. start gets a created, resumed activity from TestSupport.launch and
 * prints its class name. print then walks the decor view depth-first, adding two spaces of indent
 * per level.
 */
package com.quaratec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Robolectric, Android's host here, opens the activity that
 * the manifest's launcher intent names, and this prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = TestSupport.launch().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * A view that is not VISIBLE returns before the child loop, so its whole subtree is skipped. A
     * line is printed only for a TextView, a view with a content description, or a view with a
     * resource id; id is "" for NO_ID, so !id.isEmpty() means "has an id". Unnamed containers
     * print no line, but their children still print, one level deeper.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView || view.getContentDescription() != null || !id.isEmpty()) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            CharSequence description = view.getContentDescription();
            System.out.println(indent + view.getClass().getSimpleName() + " " + id
                    + (text.isEmpty() ? "" : " \"" + text + "\"")
                    + (description == null ? "" : " [" + description + "]"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
