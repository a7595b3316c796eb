/*
 * Renders one screen of the app under Robolectric's native graphics and saves it as a PNG. The
 * launcher is set up directly, and any other screen class is opened through ScreenHost.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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
        Activity shown;
        if (screen.isEmpty()) {
            shown = Robolectric.buildActivity(MainActivity.class).setup().get();
            screen = "launcher";
        } else {
            // Robolectric runs no service: the host stands in for Android with the services the screens use.
            Class<?> type = Class.forName(getClass().getPackage().getName() + "." + screen);
            // A name that matches no class fails in forName with ClassNotFoundException, and a
            // class that is not an Activity fails here with ClassCastException.
            shown = new ScreenHost().open(type.asSubclass(Activity.class)).get();
        }
        View root = shown.getWindow().getDecorView().getRootView();
        // createBitmap throws when the width or height is zero, so the window must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
