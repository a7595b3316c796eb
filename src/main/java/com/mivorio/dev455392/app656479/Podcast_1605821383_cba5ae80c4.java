/*
 * Shows the podcast's episodes in a RecyclerView fed by the playlist manager's static list, and
 * starts the manager to expand and save the feed when it holds no list yet. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, swaps in the expanded list or shows
 * an error text when the manager reports ERROR_EXPANDING. Tapping a row opens the episode screen
 * with the row's position as TRACK_INDEX. pendingPlayIntent builds the AudioService intent that
 * plays an episode later, together with a load intent for the saved JSON file.
 */
package com.mivorio.dev455392.app656479;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * The podcast's episode list. The episodes come from the playlist manager, which fetches the
 * feed; a tap opens the episode screen on that episode.
 */
public class Podcast_1605821383_cba5ae80c4 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener {
    /** Where the manager saves the fetched list, for AudioService to load it back. */
    static final String PLAYLIST_FILE = "Podcast_1605821383_cba5ae80c4_playlist.json";
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlaylistAdapter adapter;
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Podcast_1605821383_cba5ae80c4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(intent.getAction())) {
                // The list is read from the manager rather than from the intent, so the adapter
                // shows whatever the manager holds now.
                adapter.setPlaylist(Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist());
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                    intent.getStringExtra(Podcast_1605821383_cba5ae80c4_PlaylistManager.EXTRA_STATUS))) {
                TextView errorText = (TextView) findViewById(R.id.error_text);
                errorText.setText(R.string.Podcast_1605821383_cba5ae80c4_feed_error);
                errorText.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no ContextMenuCallbacks, a long press shows only the cache actions, and those only
        // when the host is an AdapterCacheListener.
        adapter = new PlaylistAdapter(this, this, null,
                Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist(), R.layout.podcast_list_row);
        list.setAdapter(adapter);

        // Registered before the expand request is sent, so the result broadcast arrives while the
        // receiver is in place.
        IntentFilter filter = new IntentFilter(Podcast_1605821383_cba5ae80c4_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Podcast_1605821383_cba5ae80c4_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);

        // Expands only when the manager has no list, so coming back to the screen reuses the list
        // already fetched.
        if (Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist() == null) {
            Intent expandIntent = new Intent(Podcast_1605821383_cba5ae80c4_PlaylistManager.ACTION_EXPAND, null,
                    this, Podcast_1605821383_cba5ae80c4_PlaylistManager.class);
            expandIntent.putExtra(Podcast_1605821383_cba5ae80c4_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
            // Saving after expanding writes PLAYLIST_FILE, which the load intent in
            // pendingPlayIntent later reads back.
            expandIntent.putExtra(Podcast_1605821383_cba5ae80c4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expandIntent);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        super.onDestroy();
    }

    @Override
    public void onTrackClicked(int position) {
        Intent intent = new Intent(this, Podcast_1605821383_cba5ae80c4_Episode.class);
        // Only the index is passed; the list itself is not put in the intent.
        intent.putExtra("TRACK_INDEX", position);
        startActivity(intent);
    }

    /**
     * A PendingIntent that has AudioService play the episode at trackIndex of the list, e.g. once
     * its download is done; AudioService has the manager load the list first when it no longer
     * holds it.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
                                           int requestCode) {
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        playIntent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 2);
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX,
                Podcast_1605821383_cba5ae80c4_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the intent.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(AudioService.EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast_1605821383_cba5ae80c4_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // A fresh request code from RequestCodes.next keeps each load PendingIntent distinct
        // instead of matching one already registered for the same target.
        playIntent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context,
                RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
        // Extras do not count when the system matches PendingIntents, so callers need distinct
        // request codes for different tracks; FLAG_IMMUTABLE stops the sender from being changed
        // by whoever fires it.
        return PendingIntent.getService(context, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1605821383_cba5ae80c4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_main);
    }
}
