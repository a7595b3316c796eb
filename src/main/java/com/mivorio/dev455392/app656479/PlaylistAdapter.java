/*
 * Binds a Playlist to a RecyclerView, one row per item, and marks the current track's row as
 * activated. Each ViewHolder forwards taps and long presses with its adapter position: taps go to
 * the OnItemClickListener, and context menus are filled first by the ContextMenuCallbacks, then by
 * addCacheItems. addCacheItems chooses its actions from the shared AudioCacheMap state and, for
 * the current track, from the playlist's player state. setPlaylist swaps the list and redraws
 * every row.
 */
package com.mivorio.dev455392.app656479;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a Playlist, from the row layout given (TextViews @id/title and
 * @id/description); the current track's row is activated. A click goes to the
 * OnItemClickListener; a long press opens a context menu that the ContextMenuCallbacks fill. When
 * the host is an {@link AdapterCacheListener}, a cacheable track's menu also gets the cache
 * actions the screens handle under groups 11 to 19.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuCallbacks {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /** Marks a host that shows a playlist. */
    public interface AdapterCallbacks {
    }

    /** Marks a host that handles the cache actions (context menu groups 11 to 19). */
    public interface AdapterCacheListener {
    }

    /**
     * The group id names the action and the item id is the track index, so a handler gets both
     * from a single MenuItem.
     */
    static final int GROUP_CACHE_AND_PLAY = 11;
    static final int GROUP_CACHE = 12;
    static final int GROUP_CANCEL_CACHING = 13;
    static final int GROUP_STREAM = 14;
    static final int GROUP_PLAY = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_REWIND = 18;
    static final int GROUP_DELETE = 19;
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final Activity host;
    private final OnItemClickListener clickListener;
    private final ContextMenuCallbacks menuCallbacks;
    private final int rowLayout;
    /**
     * May be null until a list is available; getItemCount then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity host, OnItemClickListener clickListener,
                           ContextMenuCallbacks menuCallbacks, Playlist playlist, int rowLayout) {
        this.host = host;
        this.clickListener = clickListener;
        this.menuCallbacks = menuCallbacks;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(host).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist and item are non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Rows already on screen show a new current track only after a notify call such as
        // setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Adds the cache actions for the track at index, as its state in the shared audio cache
     * ("audio_cache.dat", which every screen loads into AudioCacheService) and the player allow.
     */
    void addCacheItems(ContextMenu menu, int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Hosts that are not AdapterCacheListeners, positions with no item and tracks that are not
        // cacheable, such as live streams, get no cache actions.
        if (!(host instanceof AdapterCacheListener) || item == null || !item.isCacheable()) {
            return;
        }
        // With no map loaded, the track counts as NONE and not cached.
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        CacheItem.State state = cache != null ? cache.getState(item.uri) : CacheItem.State.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        // The player knows best about its current track.
        if (playlist.isCurrentIndex(index) && playlist.playerState != AudioService.PlaybackState.Stopped) {
            // Any player state other than Stopped and Paused maps to PLAYING.
            state = playlist.playerState == AudioService.PlaybackState.Paused
                    ? CacheItem.State.PAUSED : CacheItem.State.PLAYING;
        }
        // The branches are checked in priority order: playing or streaming, paused, cached,
        // downloading or queued, then not cached at all. Example: a cached track that is playing
        // gets pause, stop and rewind, plus delete below.
        if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
        } else if (state == CacheItem.State.PAUSED) {
            menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
        } else if (cached) {
            menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
        } else if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            menu.add(GROUP_CANCEL_CACHING, index, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(GROUP_CACHE_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_CACHE, index, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
        }
        // Delete is offered for any cached track, even while it plays.
        if (cached) {
            menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is -1 (NO_POSITION) during a layout change and is passed on
                // unchanged.
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // An index of -1 adds no cache actions, because getItem returns null for it.
            int index = getAdapterPosition();
            if (menuCallbacks != null) {
                menuCallbacks.populateContextMenu(menu, index);
            }
            addCacheItems(menu, index);
        }
    }
}
