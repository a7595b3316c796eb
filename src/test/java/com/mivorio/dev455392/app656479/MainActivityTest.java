package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensOpensTheTappedOneAndHomeReturns() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }

        int last = titles.length - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        String className = launcher.getPackageName() + "." + classes[last];
        assertEquals(className, started.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), started)
                .setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
