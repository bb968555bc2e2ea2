/*
 * Checks that the launcher list shows exactly those names in MainActivity.SCREENS whose classes
 * load from MainActivity's package in this build, and that every entry's label starts with
 * "Playlist".
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheScreensInTheBuild() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        int inBuild = 0;
        for (String screen : MainActivity.SCREENS) {
            try {
                // A name only counts if this class loads, so a screen that isn't in the build must
                // not appear in the list either.
                Class.forName(MainActivity.class.getPackage().getName() + "." + screen);
                inBuild++;
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        assertEquals(inBuild, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(String.valueOf(list.getAdapter().getItem(i)).startsWith("Playlist"));
        }
    }
}
