/*
 * Checks the rows that PlaylistAdapter binds, its click callback and the entries it adds to a
 * row's context menu. A small Activity is the adapter's click listener, context-menu callback and
 * cache listener all at once. The cache entries of row 1 are checked against each cache state and
 * player state. Each step registers an AudioCacheMap, changes the state of track 1 and rebuilds
 * the menu, and the shared cache registry is cleared again before the live-stream row is checked.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Rows, clicks and the context menu of a cache-aware host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * The same object is passed three times to the adapter's constructor, once for each interface
     * it implements.
     */
    public static class Host extends Activity implements PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.ContextMenuCallbacks, PlaylistAdapter.AdapterCacheListener {
        int clicked = -1;

        @Override
        public void onTrackClicked(int position) {
            // Holds the last position reported, or -1 if no row was ever clicked.
            clicked = position;
        }

        @Override
        public void populateContextMenu(ContextMenu menu, int index) {
            // Group 6 with the row index as item id: cacheGroups relies on this entry coming
            // first, ahead of the adapter's own.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Test
    public void rowsClicksAndCacheMenu() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Playlist playlist = AudioServiceTest.playlist();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new PlaylistAdapter(host, host, host, playlist, R.layout.audio_list_row_audio590103));
        host.setContentView(list);
        // Without an exact measure and layout the RecyclerView binds no rows and getChildAt would
        // return null; 480 by 800 leaves room for the three rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Nothing is scrolled, so child 1 is adapter position 1: the second track, whose title and
        // description the test checks.
        View row = list.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("d2", ((TextView) row.findViewById(R.id.description)).getText().toString());
        row.performClick();
        assertEquals(1, host.clicked);

        // Not in the cache: download and play, download, stream.
        assertEquals(groups(11, 12, 14), cacheGroups(row));
        // Downloading: cancel or stream; once kept: play, rewind, delete.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // The adapter reads the cache registered under this file name; until now none was
        // registered, which gives the not-cached groups above.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        cache.setState(playlist.getItem(1).uri, CacheItem.State.DOWNLOADING);
        assertEquals(groups(13, 14), cacheGroups(row));
        cache.setState(playlist.getItem(1).uri, CacheItem.State.DOWNLOADED);
        cache.setKept(playlist.getItem(1).uri, true);
        // Marking the downloaded item as kept is what brings the play, rewind and delete groups.
        assertEquals(groups(15, 18, 19), cacheGroups(row));
        // The player's current track: pause, stop, rewind.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        assertEquals(groups(16, 17, 18, 19), cacheGroups(row));
        // The registry is static, so clearing it keeps this cache from leaking into other tests.
        AudioCacheService.registerCache("audio_cache.dat", null);

        // A live stream offers none.
        ContextMenuBuilder liveMenu = new ContextMenuBuilder(host);
        list.getChildAt(2).createContextMenu(liveMenu);
        // Only the host's group 6 entry is there, so the live row gets no cache entries.
        assertEquals(1, liveMenu.size());
    }

    /** The groups the row's context menu offers after the host's own group 6. */
    private static List<Integer> cacheGroups(View row) {
        // Every call builds a new menu, so the groups always reflect the cache and player state at
        // the time of the call.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        assertEquals(6, menu.getItem(0).getGroupId());
        List<Integer> groups = new ArrayList<>();
        for (int i = 1; i < menu.size(); i++) {
            // Every cache entry carries the row's position as its item id; row 1 gives id 1.
            assertEquals(1, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static List<Integer> groups(Integer... groups) {
        return Arrays.asList(groups);
    }
}
