/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast and recording progress both in a volatile field and in shared preferences.
 * Callers send intents built from the nested Actions and Extras constants, and onHandleIntent
 * handles LOAD, EXPAND and SAVE one at a time. CANCEL is acted on in onStartCommand on the main
 * thread, so it can flag a load or expansion that is already running. The loaded or expanded
 * playlist lives in a static field shared by all instances, and EXPAND and SAVE work on whatever
 * it holds, so a LOAD or setCurrentPlaylist call must come first. Static helpers read the
 * persisted status, letting other components query progress without binding to the service.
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

public class Audio590103_PlaylistManager extends IntentService {
    /**
     * Loader from the latest load or save, replaced on each call; it is read on the main thread by
     * onDestroy and onStartCommand while the worker may be using it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander from the latest EXPAND request; it stays set after that request ends, so later
     * cancel checks can still see it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status given to setStatus; error and not-loaded broadcasts send its name, so it must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and by the static accessors; LOAD and EXPAND replace it on success,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared here, so once it is set every later LOAD or
     * EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The constants in Actions and Broadcasts begin with this prefix; the Extras keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.";
    }

    /** An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */
    public Audio590103_PlaylistManager() {
        super("Audio590103_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so nothing can be broadcast before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a file write in progress is not
        // marked cancelled when the service is torn down; any other pending or running load is
        // flagged.
        if ((status != PlaylistStatus.SAVING)
                && (storage != null)
                && (storage.isPending() || storage.isRunning()))
        {
            storage.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Requests reach onHandleIntent one at a time, so a cancel queued there would only be
            // seen after the current load or expansion had finished; checking it here flags the
            // running work at once.
            if (Actions.CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which repeats the cancel checks for the
                // loader and the expander.
                stopSelf();
            }
        }

        // The superclass still queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent, with the required extras, to get this service to load the playlist
     * in the given filename.
     * @param context The context that is using the service
     * @param filename The filename containing the playlist to load
     * @return the intent that can be used to start the service
     */
    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra falls back to one day instead.
        Intent loadIntent =
                new Intent(Actions.LOAD_ACTION,
                        null, context, Audio590103_PlaylistManager.class);
        loadIntent.putExtra(Extras.FILENAME_EXTRA, filename);
        loadIntent.putExtra(Extras.MAX_AGE_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * The {@link IntentService} received an {@link Intent} to run
     * @param intent The intent with information about the command to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME_EXTRA);
                // With the one-day default, a file whose stored timestamp is 25 hours old gives
                // STALE and a not-loaded broadcast.
                long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename skips the loader entirely and reports ERROR_LOADING;
                // broadcastError leaves out the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The checks run whatever loadPlaylist returned, so a cancel that arrives
                    // during loading takes priority over a result that was already built.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING. If load reported a
                    // cancel or failure, status stays LOADING. The status name is sent so
                    // receivers can tell these cases apart.
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Broadcasts.PLAYLIST_LOADED_ACTION);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(Extras.FILENAME_EXTRA, filename);
                        loadedIntent.putExtra(Extras.PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED_ACTION);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(Extras.STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(Extras.FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (Actions.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reading the shared field once means a setCurrentPlaylist call made while the
                // expansion runs does not change which playlist is used.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Playlist expanded = null;

                    String playlistId = playlist.id;

                    // Each missing id falls back to 0, which is never a valid resource id, so
                    // getStringArray would throw; callers must therefore send all four ids.
                    int filesId = intent.getIntExtra(Extras.ASSETS_FILES_RES_ID_EXTRA, 0);
                    int titlesId = intent.getIntExtra(Extras.TITLES_RES_ID_EXTRA, 0);
                    int descriptionsId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int typesId = intent.getIntExtra(Extras.TYPES_RES_ID_EXTRA, 0);

                    String filename = intent.getStringExtra(Extras.FILENAME_EXTRA);

                    // An empty filename turns off saving, but a null filename does not; in that
                    // case savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ?
                            false :
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] descriptions = resources.getStringArray(descriptionsId);
                                    String[] trackTypes = resources.getStringArray(typesId);

                                    // These fields are copied from the source playlist so that the
                                    // expanded playlist keeps its metadata alongside the new
                                    // tracks.
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.link = playlist.link;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel sent from onStartCommand while expand was running marks the
                    // expander as cancelled, so this check runs after the expansion and before the
                    // result is used.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast is
                            // sent and before any save.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(Broadcasts.PLAYLIST_EXPANDED_ACTION);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // From now on the shared field holds the expanded playlist, so a
                                // later SAVE request writes the expanded tracks.
                                currentPlaylist = expanded;
                                expandedIntent.putExtra(Extras.PLAYLIST_ID_EXTRA, expanded.id);
                                broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING
                            // and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared field holds; if it is null, or the filename extra is
                // missing or empty, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME_EXTRA));
            } else if (Actions.CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis)
    {
        Playlist playlist = null;
        // A fresh loader is created for each load and stored in the field, so a cancel arriving
        // from the main thread can reach it.
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // The time is read before load, so time spent loading is not counted in the age.
                long current = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.isFailed()) {
                    // Nothing to load after a cancel or a failure
                } else {
                    // NOTE:  Compare the age of the playlist to max age before loading it
                    long ageMillis = current - storage.timestamp;
                    // Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before current gives an age over the limit, so the status is STALE and null
                    // is returned. A timestamp later than current gives a negative age and is also
                    // STALE; a limit of 0 or less accepts any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // If max age is not unlimited, and the age is negative (which indicates an
                        // invalid date) or exceeds max age, return with stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The player is notified on the worker thread before onHandleIntent
                        // broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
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
        // Invalid input is reported at once, before any loader is created or the field changes.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader wraps the playlist and replaces the field; because the status is SAVING,
        // onDestroy will not mark it cancelled.
        storage = new Playlist.PlaylistLoader(playlist);

        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component. If the process ends mid-task, a stale LOADING or EXPANDING value remains until
     * the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preference file name must match the one used in saveStatusPref, or the status
        // written there will never be found.
        SharedPreferences prefs
                = context.getSharedPreferences("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws IllegalArgumentException on a name that is not a constant; this
                // class itself only ever writes names of the enum's constants.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Updates the field that broadcasts read, then writes the same value to preferences so the
     * static queries report it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included, while the filename and playlist id are added only when
     * they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Broadcasts.ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Extras.STATUS_EXTRA, status.name());
        if (filename != null) {
            errorIntent.putExtra(Extras.FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Extras.PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(Broadcasts.PLAYLIST_SAVED_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Extras.FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Intent actions that the service accepts; LOAD, EXPAND and SAVE are handled in
     * onHandleIntent, and CANCEL is handled in onStartCommand.
     */
    public static class Actions {
        public static final String LOAD_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.LOAD";
        public static final String SAVE_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.SAVE";
        public static final String CANCEL_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.CANCEL";
        public static final String EXPAND_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.EXPAND";
    }

    /**
     * Keys shared between request intents and result broadcasts; FILENAME, STATUS and PLAYLIST_ID
     * appear in both.
     */
    public static class Extras {
        public static final String ASSETS_FILES_RES_ID_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID";

        public static final String TITLES_RES_ID_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID";

        public static final String DESCRIPTIONS_RES_ID_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        public static final String TYPES_RES_ID_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        public static final String FILENAME_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME";

        public static final String MAX_AGE_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS";

        public static final String SAVE_AFTER_EXPANDING_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        public static final String STATUS_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS";

        public static final String PLAYLIST_ID_EXTRA =
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Actions for the local broadcasts this service sends, all with the default category.
     */
    public static class Broadcasts {
        public static final String PLAYLIST_LOADED_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ERROR_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.ERROR";
        public static final String PLAYLIST_SAVED_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED_ACTION =
                "com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    }
}
