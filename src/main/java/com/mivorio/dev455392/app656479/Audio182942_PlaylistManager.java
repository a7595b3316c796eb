/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread and reports
 * each outcome through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent dispatches on that action. Loading and saving go through a
 * Playlist.PlaylistLoader, while expansion turns the shared playlist plus four string-array
 * resources into a full playlist. Every step's state passes through setStatus, which writes it
 * both to a volatile field and to private shared preferences, so the static readStatus helpers can
 * check progress from other components. A CANCEL intent is acted on in onStartCommand on the main
 * thread, before it reaches the work queue.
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

public class Audio182942_PlaylistManager extends IntentService {
		
	/**
	 * Action strings pick the job in onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.SAVE";
	/**
	 * Broadcasts go through LocalBroadcastManager; NOT_LOADED and ERROR also carry the current
	 * status name under EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Key under which setStatus stores the status enum name; readStatus reads the same key.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS";
			
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each job replaces the previous instance.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and read by later load and expand jobs in this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; load and expand store their result here,
	 * and expand and save read it as input.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio182942_PlaylistManager() {
		super("Audio182942_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio182942_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when loading succeeded, was not cancelled and passed the age check.
	 * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status left
	 * at LOADING when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {			
			try {				
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: with a max age of one day (86,400,000 ms) and a timestamp two days
					// old, age is 172,800,000, above the limit, so the status is STALE and nothing
					// is built. A timestamp later than now gives a negative age and is also stale.
					// A max age of 0 skips both checks.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
						
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; valueOf throws if the stored
	 * string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = null;
		prefs = context.getSharedPreferences("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPrefsName() {
		return "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early, with SAVED and a SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist != null && playlistName != null && !"".equals(playlistName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {				
					playlistStore.save(this, playlistName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistName);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}
	
	/**
	 * Every change is persisted with commit, which writes synchronously, so readStatus in another
	 * component sees the latest step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}	
	}
	
	/**
	 * Either id argument may be null and is then left out; the status name tells receivers which
	 * step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading_expanding = false;
		PlaylistStatus status = readStatus(context);
		loading_expanding = (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		return loading_expanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving_expanding = false;
		PlaylistStatus status = readStatus(context);
		saving_expanding = (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
		return saving_expanding;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone, so its write is not marked cancelled. A pending or
		// running load is marked CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
				(playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcastIntent = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra allows an age of one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation by any route, whether the service flag, the loader or the
					// expander, overrides the load result. It replaces whatever status
					// loadPlaylist set with CANCELLED_LOADING.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Send playlist loaded broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers can fetch it with
							// getSharedPlaylist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							// Send playlist not loaded broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING or still LOADING,
							// which tells receivers why no playlist came back.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the playlist left by an earlier load or expand; without
				// one it fails at once with ERROR_EXPANDING.
				Playlist playlist = null, unexpanded = getSharedPlaylist();
				String unexpandedId = null;
				
				if (unexpanded != null) {
					unexpandedId = unexpanded.id;
					// Each extra names a string-array resource, and the four arrays go to the
					// expander together.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else if (unexpanded != null) {
						Resources resources = null;
						resources = getResources();
						if (resources != null) {
							// Id and name go to the constructor, and the remaining metadata is
							// copied from the unexpanded playlist onto the expander before
							// expanding.
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (expander != null) {
								String filenames[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								expander.description = unexpanded.description;
								expander.author = unexpanded.author;
								expander.imageUrl = unexpanded.imageUrl;
								expander.link = unexpanded.link;
								playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();	
							}
						}
					}
					
					// Checked after expanding because onStartCommand may cancel the expander while
					// expand runs; a cancel wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);		
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Send playlist expanded broadcast
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get SAVED or an
						// error as a separate, later broadcast.
						if (saveAfterExpanding) 
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			}			
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the last load or expand left in sharedPlaylist; if there is none,
				// the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getSharedPlaylist(), playlistName);
			}			
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
