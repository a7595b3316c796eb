package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app: launches the launcher and, given -Dscreen=NAME (a class entry of the launcher's
 * list), taps that entry as a user would; writes a PNG of what shows to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = "launcher";
        if (!screen.isEmpty()) {
            ListView list = (ListView) shown.findViewById(R.id.list);
            int index = Arrays.asList(shown.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen);
            assertTrue("no launcher entry " + screen, index >= 0);
            list.performItemClick(list.getChildAt(index), index, index);
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            ShadowLooper.idleMainLooper();
            shown = controller.get();
            name = screen;
        }
        View root = shown.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
