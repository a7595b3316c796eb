/*
 * Tests Playlist without a network: moving through the tracks in order and in shuffle order,
 * saving to a JSON file and loading it back, and expanding remote list entries. The playlist
 * helper builds N asset tracks through PlaylistExpander. Each track gets a file name and a title,
 * and the title is passed again as its description. Expansion runs expand then build, and build
 * gives null when a list cannot be read. Saving and loading go through PlaylistLoader: save on a
 * loader made from a playlist, then load and buildPlaylist on a new, empty loader.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        // The owner name and the folder path given here come back after a save and load as
        // activityName and folder.
        return new Playlist.PlaylistExpander("Owner", "Audio590103/playlist_0")
                .expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialOrderStopsOrWrapsAtTheEnds() {
        Playlist playlist = playlist(3);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // One next from a new playlist leaves the index at 0.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // Three more nexts on three tracks stop at index 2: with no repeat mode the last track is
        // never passed.
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // With ALL_TRACKS, next from the last track wraps to 0, and previous from 0 wraps back to
        // the last one, 2.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        // Shuffling starts a new order from the current track 5, so the index read right after is
        // the first one of that order.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            seen.add(playlist.getCurrentIndex());
        }
        // Seven nexts after the first track give eight distinct indexes, so each track comes
        // exactly once.
        assertEquals(8, seen.size());
        int last = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // At the end of the shuffled order, with no repeat, next keeps the last track.
        assertEquals(last, playlist.getCurrentIndex());
        for (int i = 1; i < 8; i++) {
            playlist.previous();
        }
        // Seven previous steps go back through the same order to where it began, track 5.
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(4);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(2);
        saved.getItem(1).duration = 61;
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "Test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Test_playlist.json");
        // buildPlaylist turns the loaded data into a playlist; isFailed is read only after this
        // step.
        Playlist loaded = loader.buildPlaylist(context);
        assertFalse(loader.isFailed());
        // The loader reads back the timestamp the saver wrote, so both match.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertTrue(loaded.matches(saved));
        // folder is the part of the second constructor argument before the slash.
        assertEquals("Audio590103", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertTrue(loaded.getItem(3).isAsset());
        // The duration set on track 1 before saving, 61, is stored in the file too.
        assertEquals(61, loaded.getItem(1).duration);
        assertEquals("Owner", loaded.activityName);
    }

    @Test
    public void remoteListIsExpandedInPlace() {
        TestMediaServer.start();
        Playlist playlist = new Playlist.PlaylistExpander("Owner", "Audio590103/playlist_0")
                .expand(new String[] {"a.mp3", "http://127.0.0.1:8765/list.m3u", "http://127.0.0.1:8765/live"},
                        new String[] {"A", "List", "Live"}, new String[] {"", "From the list", ""},
                        new String[] {"asset", "playlist", "live"})
                .build();
        // One asset, the remote list's two tracks and the live entry make 4, so the list entry is
        // replaced by its tracks at its own position.
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        AudioItem second = playlist.getItem(2);
        assertEquals("http://127.0.0.1:8765/track2.wav", second.uri);
        assertEquals("Track two", second.title);
        // The track from the list takes its description from the list entry, since only that entry
        // has one.
        assertEquals("From the list", second.description);
        assertEquals(1, second.duration);
        // A track from a remote list can be cached, while the live entry after it reports a live
        // stream type.
        assertTrue(second.isCacheable());
        assertTrue(playlist.getItem(3).streamType.isLive());

        // A list that cannot be read fails the expansion: the managers report ERROR_EXPANDING.
        assertNull(new Playlist.PlaylistExpander("Owner", "Audio590103/playlist_0")
                .expand(new String[] {"http://127.0.0.1:8765/absent.m3u"}, new String[] {"X"},
                        new String[] {""}, new String[] {"playlist"})
                .build());
    }

    @Test(expected = FileNotFoundException.class)
    public void absentFileIsNotFound() throws Exception {
        // Loading a name that is not in the app's files throws, instead of returning an empty
        // loader.
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "absent.json");
    }
}
