/*
 * Plays a three-track playlist through AudioService and checks the local broadcasts it sends for
 * state, track index and now-playing text. setUp registers each track URL with ShadowMediaPlayer
 * so the shadow player can prepare it, then creates the service. send delivers one command through
 * onStartCommand and idles the main looper, so broadcasts are recorded before last reads them,
 * newest first. playlist() builds the list from parallel arrays, with the third track marked live.
 */
package com.mivorio.dev455392.app656479;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A playlist built from track arrays plays through AudioService as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * ShadowMediaPlayer can prepare a URL only if media info was added for it, so every track must
     * appear in this array.
     */
    static final String[] FILES = {"http://127.0.0.1:8765/track1.wav", "http://127.0.0.1:8765/track2.wav",
            "http://127.0.0.1:8765/track3.wav"};

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;
    private AudioService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        for (String file : FILES) {
            // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, which is what
            // getDuration reports and what the 1500 ms idles in endOfTrackFollowsRepeatMode run
            // past.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
        filter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");
        // Broadcasts carrying CATEGORY_DEFAULT match only a filter that lists it, so it is added
        // with the four actions.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    static Playlist playlist() {
        // expand pairs the arrays by index, so track 0 is One with d1 and file, and track 2 is
        // Three with d3 and live.
        return new Playlist.PlaylistExpander("Test", "Test/playlist_0")
                .expand(FILES, new String[] {"One", "Two", "Three"}, new String[] {"d1", "d2", "d3"},
                        new String[] {"file", "file", "live"})
                .build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -1 means no TRACK_INDEX extra at all, which is how pause, next, previous and stop are
        // sent.
        if (index != -1) {
            intent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", index);
        }
        // onStartCommand is called directly so the action runs at once; idling afterwards delivers
        // what it broadcast.
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** The last broadcast of an action, null if none. */
    private Intent last(String action) {
        // Scanning from the end returns the newest match, and endsWith lets callers pass a short
        // suffix such as TRACK_CHANGED.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        // Throws NullPointerException when no STATE_CHANGED broadcast has been recorded, so call
        // it only after a command.
        return last("broadcast.STATE_CHANGED").getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
    }

    private int lastTrack() {
        // Throws NullPointerException when no TRACK_CHANGED broadcast has been recorded, for
        // example right after broadcasts.clear().
        return last("broadcast.TRACK_CHANGED").getIntExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", -1);
    }

    @Test
    public void playPauseNextPrevious() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(1, lastTrack());
        assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.mivorio.dev455392.app656479.extra.NOW_PLAYING_TEXT"));
        assertEquals("Two", ((AudioItem) last("STATE_CHANGED")
                .getParcelableExtra("com.mivorio.dev455392.app656479.extra.CURRENT_ITEM")).title);
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        // The play button sends the current index: the paused track goes on.
        broadcasts.clear();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertEquals(null, last("TRACK_CHANGED"));

        // From track 1, next goes to index 2, the track marked live.
        send(service.getNextAction(), -1);
        assertEquals(2, lastTrack());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.getCurrentItem().streamType.isLive());
        assertEquals("Playing", lastState());

        // Two steps back from index 2 reach index 0, whose title One becomes the now-playing text.
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);
        assertEquals(0, lastTrack());
        assertEquals("One", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        broadcasts.clear();
        // Idling 1500 ms passes the 1000 ms track end, so completion fires; with ONE_TRACK, track
        // 2 starts again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(2, lastTrack());
        assertEquals("Playing", lastState());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, the end of the last track stops playback and the index stays at 2.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("Stopped", lastState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void playOfAnAbsentListLoadsItThenPlays() {
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", 1);
        play.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_ID", "Test");
        // The PendingIntent lets the service ask for a list it does not hold, and the request
        // shows up as a started service with action load; RequestCodes.next() supplies the request
        // code.
        play.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals("load", started.getAction());

        // onPlaylistLoaded is static, yet the running instance receives the list and plays the
        // index it kept from the play intent, 1.
        AudioService.onPlaylistLoaded(playlist());
        ShadowLooper.idleMainLooper();
        assertEquals("Test", service.getPlaylist().id);
        assertEquals(1, lastTrack());
        assertEquals("Playing", lastState());
    }
}
