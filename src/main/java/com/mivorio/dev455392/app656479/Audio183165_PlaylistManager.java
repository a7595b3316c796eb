/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences, so the static status helpers can read
 * progress from any component, even when no instance is running. A load reads a file through a
 * PlaylistLoader, rejects it when it is older than the allowed age, and hands the result to
 * AudioService. An expand builds a new playlist from the statically held current playlist plus
 * four string-array resources, and can save it afterwards. Cancel intents are acted on in
 * onStartCommand on the main thread, where they mark the loader and expander that the worker
 * checks after each step.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass for handling asynchronous cancellable playlist loading,
 * expanding and saving in a service on a separate handler thread.
 */
public class Audio183165_PlaylistManager extends IntentService {

    /**
     * Called from the static field initializers below to build every action and broadcast name, so
     * all of them share one prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Extras use a prefix without the "Audio183165" part
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME";
    /**
     * Value is in milliseconds; zero or a negative value turns the staleness check in loadPlaylist
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file that setStatus writes and readStatus reads, so both sides must keep using
     * this name and KEY_STATUS.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev455392.app656479.Audio183165.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError and broadcastPlaylistNotLoaded copy its current name into the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in a field rather than a local so that onStartCommand and onDestroy, on the main
     * thread, can mark an in-progress load as cancelled; it is replaced by a saving loader in
     * savePlaylist.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by callers of get/setCurrentPlaylist; the
     * loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio183165_PlaylistManager() {
        super("Audio183165_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio183165_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio183165_PlaylistManager.loadedPlaylist;
    }

    /**
     * Max age 0 disables the age check, so a load started through this intent accepts a saved file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio183165_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when the key was never written; otherwise the stored name comes from
     * status.name() in saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String statusKey = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusKey);
        }
        return status;
    }

    /**
     * Reads the persisted value, so the answer reflects the last status written by any instance,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While status is SAVING, fileLoader holds the saving loader, so it is left alone and a
    	// save in progress is not marked cancelled.
    	if (status != PlaylistStatus.SAVING && fileLoader != null
    	        && (fileLoader.isPending() || fileLoader.isRunning())) {
	        fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, files older than one day (86,400,000 ms) count as
                // stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist loaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist loaded before the cancel
                    // arrived is discarded and only an error is broadcast.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        // At this point the Playlist is already in AudioService.
                        broadcastPlaylistLoaded(loaded, filename);
                    } else {
                        // Status here is what loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), or still LOADING when the loader reported failure
                        // without throwing.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static, so a later setCurrentPlaylist cannot change the playlist
                // mid-expand.
                final Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                	final String playlistId = loaded.id;
                    // Each id defaults to 0 when its extra is missing, so an expand intent has to
                    // carry all four array resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else if (loaded != null) {
                        final Resources res = getResources();
                        if (res != null) {
                        	// Stored in the field before expand runs so that a cancel intent
                        	// arriving meanwhile can call expander.cancel().
                        	expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                        	if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Inherit attributes from the loaded playlist
                                expander.author = loaded.author;
                                expander.imageUrl = loaded.imageUrl;
                                expander.description = loaded.description;
                                expander.link = loaded.link;
                                expanded = expander.expand(files, titles, descriptions, trackTypes)
                                		.build();
                            }
                        }
                    }
                    // Check for cancellation
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        // Mark as expanded
                    	setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated before the broadcast, and the broadcast then
                        // replaces loadedPlaylist, so receivers see the expanded playlist in both
                        // places.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                        	// Saving moves the status on from EXPANDED to SAVING and then SAVED or
                        	// ERROR_SAVING, and sends its own broadcast.
                        	savePlaylist(expanded, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist loaded = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast
                // carrying the filename.
                savePlaylist(loaded, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called whenever an Intent is sent using Context.startService.  This method will:
     * - Set a flag when the cancel intent is received to indicate that the
     * loader and expander should halt.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService calls this on the main thread before queuing the intent, so a cancel takes
    	// effect while an earlier request is still running instead of waiting behind it; the
    	// cancel intent is still queued below, and onHandleIntent ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
            if (fileLoader != null) {
            	fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
    		this.stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field before load starts so that a cancel can set its state to CANCELLED
        // mid-load.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Age is measured from when loading began, for example now 1,000,000 and timestamp
                // 900,000 gives an age of 100,000 ms.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // Check for cancellation
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    return playlist;
                }
                long ageMilliseconds = now - fileLoader.timestamp;
                // With maxAge 86,400,000, a file saved two days earlier gives an age of
                // 172,800,000 and is stale; a timestamp in the future gives a negative age and is
                // stale too.
                if (maxAge > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileLoader.buildPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Hand the loaded Playlist to AudioService.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the field; status is already SAVING, so onDestroy will
            // not cancel this one.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
            	return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is missing or empty, or when save threw an
        // IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is the current field value, so each caller sets the failure status before
     * calling this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist see the new playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Updates the in-memory copy first, then the persisted one through commit, which writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
