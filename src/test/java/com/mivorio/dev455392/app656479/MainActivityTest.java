/*
 * Checks the launcher screen in Robolectric. Its list must show every title from the titles array,
 * in the same order, and a tap on row i must start the activity named at index i of the classes
 * array. A second test checks that the home button on another screen goes back to the launcher and
 * finishes that screen.
 */
package com.mivorio.dev455392.app656479;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheTitlesAndATapStartsTheNamedActivity() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertTrue(titles.length > 0);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
            // Each click adds one started intent, and getNextStartedActivity takes it off the
            // queue, so each pass of the loop reads the intent of its own click.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // Entries in the classes array are relative to the package: an entry X must start the
            // class named by the package name, a dot and X.
            assertEquals(launcher.getPackageName() + "." + classes[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void homeFromAScreenReturnsToTheLauncher() {
        Custompage928600 screen = Launcher.open(Custompage928600.class).get();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // With CLEAR_TOP, Android brings back the launcher already in the task instead of stacking
        // a second copy over the screens above it.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
