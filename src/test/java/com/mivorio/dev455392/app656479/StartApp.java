package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
        // Robolectric runs no service: play the host for the services the screens bind and start.
        TestMediaServer.start();
        host(AudioService.class, "com.mivorio.dev455392.app656479.audio.action.START");
        host(AudioCacheService.class, "com.mivorio.dev455392.app656479.AudioCache.action.START");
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
            runStarted();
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

    private final Map<Class<?>, Service> hosted = new HashMap<>();

    private void host(Class<? extends Service> type, String bindAction) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        hosted.put(type, service);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bindAction, null, app, type),
                new ComponentName(app, type), service.onBind(null));
    }

    /** Runs the services the app started until none is left. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (hosted.containsKey(type)) {
                hosted.get(type).onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
