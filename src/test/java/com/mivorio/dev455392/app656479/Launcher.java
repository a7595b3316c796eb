/*
 * Builds MainActivity, finds the screen's class name relative to the package in the launcher's
 * class-name array, and taps that row. It then replays the intent the tap started into a fully
 * set-up controller for the requested screen, so an unlisted screen fails at once.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Opens a screen as a user would: starts the launcher and taps the screen's entry in its list. */
final class Launcher {

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // For a class named with the package prefix, such as the package followed by
        // Custompage928600, this yields Custompage928600.
        String name = screen.getName().substring(launcher.getPackageName().length() + 1);
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes)).indexOf(name);
        assertTrue("the launcher lists " + name, index >= 0);
        // The row's index also serves as its id, and a view built by the adapter stands in as the
        // row tapped.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        return Robolectric.buildActivity(screen, started).setup();
    }
}
