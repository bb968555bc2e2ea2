/*
 * Prints the launcher's screen list, and with -Dscreen=NN one screen's title and rows, so the app
 * can be looked at without a device. It builds the launcher, reads the screen class from the
 * system property, opens that screen through ScreenHost.start as a tap would, waits for the track
 * adapter to fill, lays the list out and prints each row's visible texts joined by " | ".
 */
package com.selvario.kou.faouzia;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric, the app's host here: starts the launcher and prints its list; with
 * -Dscreen=NN (10 to 18) it opens that screen from the launcher and prints its title and track rows.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println("Launcher:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        // With no property set, only the launcher's list is printed.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        // A name that does not load gives null, and contains(null) is false, so an unknown number
        // prints the message instead of throwing.
        Class<?> type = tryLoad(launcher.getPackageName() + ".Audio6174" + screen);
        if (!launcher.screens.contains(type)) {
            System.out.println("Screen " + screen + " is not in this build.");
            return;
        }
        ScreenHost host = new ScreenHost();
        Activity activity = host.start(type.asSubclass(Activity.class)).get();
        CharSequence title = activity.getTitle();
        // An AppCompat screen shows its title in the support action bar, so that title is
        // preferred when the bar exists.
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        System.out.println("Screen: " + title);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The adapter may not be set, or may still be empty, until the worker's list arrives; the
        // host waits up to 10 s for it.
        host.runUntil("the track list", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        recycler.measure(0, 0);
        // The frame is 100000 px tall so that, for these lists, each row gets a child view to
        // print.
        recycler.layout(0, 0, 1080, 100000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(recycler.getChildAt(i), texts);
            System.out.println("  " + String.join(" | ", texts));
        }
    }

    private static Class<?> tryLoad(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Walks the row depth-first and keeps only visible TextViews, in layout order. A hidden
     * TextView is skipped, since it is not a ViewGroup either.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
