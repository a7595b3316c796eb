package com.mivorio.dev455392.app656479;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio183165 screen opened from the launcher. Robolectric runs no service by itself: the test
 * plays the Android host, binding the screen to AudioService and AudioCacheService and running
 * the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio183165Test {
    private static final String P = "com.mivorio.dev455392.app656479.";
    private static final String REMOTE = "http://127.0.0.1:8765/track1.wav";

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio183165> controller;
    private Audio183165 screen;
    /** Actions of the services started, in order. */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        TestMediaServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(P + "audio.action.START", AudioService.class, audio.get());
        bindable(P + "AudioCache.action.START", AudioCacheService.class, cache.get());
    }

    private void bindable(String action, Class<?> type, android.app.Service service) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        runStarted();
        audio.destroy();
        cache.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio183165_cache.dat", null);
    }

    /** Runs the services started, as the host would, and delivers what they broadcast. */
    @SuppressWarnings("unchecked")
    private void runStarted() {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getAction());
            String type = next.getComponent().getClassName();
            if (type.equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, 1);
            } else if (type.equals(AudioCacheService.class.getName())) {
                cache.withIntent(next).startCommand(0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(type), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Idles the main looper until the condition holds (background tasks post their results). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void open() {
        controller = Launcher.open(Audio183165.class);
        screen = controller.get();
        runStarted();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracksAndTheServerList() {
        open();
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Low tone", text(row(0), R.id.title));
        assertEquals("Track two", text(row(5), R.id.title));
    }
}
