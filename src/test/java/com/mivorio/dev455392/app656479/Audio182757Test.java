package com.mivorio.dev455392.app656479;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio182757 opened from the launcher. Robolectric neither runs the services the screen starts
 * nor connects the ones it binds: the test plays the Android host for both.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio182757Test {
    static final String P = "com.mivorio.dev455392.app656479.";

    private Application app;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private final List<Intent> started = new ArrayList<>();
    private ActivityController<Audio182757> screen;

    @Before
    public void setUp() {
        TestMediaServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        bind(P + "audio.action.START", AudioService.class, audio.onBind(null));
        bind(P + "AudioCache.action.START", AudioCacheService.class, cacheController.get().onBind(null));
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the services' statics outlive the test: leave nothing behind.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void bind(String action, Class<?> service, android.os.IBinder binder) {
        Intent intent = new Intent(action, null, app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
    }

    /** Runs what the screen and the services started, as the host would, until all is done. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
            Class<?> type = Class.forName(next.getComponent().getClassName());
            if (type == AudioService.class) {
                audioController.withIntent(next).startCommand(0, 1);
            } else if (type == AudioCacheService.class) {
                cacheController.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) type, next).create().handleIntent();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Opens the screen from the launcher and lets the manager bring its list. */
    private Audio182757 open() throws Exception {
        screen = Launcher.open(Audio182757.class);
        host();
        return screen.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    private String rowTitle(int index) {
        // The next frames lay the row out.
        list().scrollToPosition(index);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list().getLayoutManager().findViewByPosition(index);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    private boolean startedAction(String action) {
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        open();
        // Not saved yet: the load finds nothing and the manager expands the arrays and the server's list.
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.LOAD"));
        assertTrue(startedAction(P + "Audio182757.PlaylistManager.action.EXPAND"));
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Live stream", rowTitle(3));
        assertEquals("Track two", rowTitle(5));
    }
}
