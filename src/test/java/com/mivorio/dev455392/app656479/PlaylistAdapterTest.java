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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Rows, clicks and the context menu of a cache-aware host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    public static class Host extends Activity implements PlaylistAdapter.OnItemClickListener,
            PlaylistAdapter.ContextMenuCallbacks, PlaylistAdapter.AdapterCacheListener {
        int clicked = -1;

        @Override
        public void onTrackClicked(int position) {
            clicked = position;
        }

        @Override
        public void populateContextMenu(ContextMenu menu, int index) {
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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals("Two", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("d2", ((TextView) row.findViewById(R.id.description)).getText().toString());
        row.performClick();
        assertEquals(1, host.clicked);

        // A file offers the cache actions; while it plays, pause and stop instead of play.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        ContextMenuBuilder menu = new ContextMenuBuilder(host);
        row.createContextMenu(menu);
        assertNotNull(menu.findItem(1));
        assertEquals(6, menu.getItem(0).getGroupId());
        assertNotNull(groupItem(menu, 16));
        assertNotNull(groupItem(menu, 12));
        assertNull(groupItem(menu, 11));

        // A live stream offers none.
        ContextMenuBuilder liveMenu = new ContextMenuBuilder(host);
        list.getChildAt(2).createContextMenu(liveMenu);
        assertEquals(1, liveMenu.size());
    }

    private static Object groupItem(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
