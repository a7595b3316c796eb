/*
 * Runs playlist loading, expansion and saving on IntentService's single worker thread, one request
 * at a time, and reports each outcome to in-process listeners through LocalBroadcastManager. Each
 * step records a PlaylistStatus both in the status field and, by name, in a private
 * SharedPreferences file. That lets the static isLoading, isExpanding and isSaving checks read
 * progress from any context. Loaded or expanded playlists are kept in the static currentPlaylist,
 * which EXPAND starts from and SAVE writes out, and AudioService is told of each new playlist. A
 * CANCEL intent is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander.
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

public class Audio182757_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and the static accessors; set after a successful load or expansion
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent creates and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset in this class, so it affects every later request
     * this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast helper relies on it, and onCreate runs before any
     * intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status; setStatus keeps the persisted copy equal to it, and the
     * error broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio182757_PlaylistManager() {
        super("Audio182757_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService. Its max age of 0 turns off the staleness check in
     * loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intentLoad = new Intent("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.LOAD", null, context, Audio182757_PlaylistManager.class);
        intentLoad.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", filename);
        intentLoad.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intentLoad;
    }

    // Returns null if the file is missing, unreadable or older than maxAgeMilliseconds (no limit when <= 0).
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL handled on the main thread can mark this
        // loader cancelled while load runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // began. With a one-day limit and a file timestamp 25 hours old, the age exceeds
                // the limit and the status becomes STALE. With a limit set, a timestamp in the
                // future gives a negative age and also counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so it stays LOADING and the
                // result stays null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status written by setStatus through any ContextWrapper; returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Common prefix of this class's action and broadcast strings.
     */
    public static String getIntentPrefix() {
        return "com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, as on SAVE before anything is current, or a null or empty filename skips
     * the loader. It ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveError = false;

        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            saveError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
                    // an IOException.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    saveError = true;
                    ex.printStackTrace();
                }
            }
        }

        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intentSaved = new Intent();
        intentSaved.setAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

        intentSaved.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intentSaved);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Listeners get the current status name to tell which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.ERROR");
        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        intentError.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intentError.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intentError.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intentError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is left running; otherwise a running or pending loader is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME");

                // Without this extra, a playlist older than one day counts as stale.
                long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, or LOADING after a cancelled or failed load.
                        broadcastNotLoaded(filename);
                    }
                }
            } else if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist last loaded or expanded; with none, the
                // request ends in ERROR_EXPANDING and an error broadcast without id.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    int filesArrayId = intent.getIntExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME");

                    // Only the empty string is compared here, so a null filename with the flag set
                    // reaches savePlaylist, which ends in ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Published in the field before expanding so a CANCEL can reach it
                            // mid-run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] fileResources = res.getStringArray(filesArrayId);

                                String[] titleResources = res.getStringArray(titlesArrayId);

                                String[] descriptionResources = res.getStringArray(descriptionsArrayId);

                                String[] trackTypeResources = res.getStringArray(trackTypesArrayId);

                                // The expander's constructor takes only id and name, so the
                                // remaining metadata is copied from the current playlist.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;

                                expandedPlaylist = expander.expand(fileResources, titleResources, descriptionResources, trackTypeResources).build();
                            }
                        }
                    }

                    // As with loading, cancellation takes precedence over a built result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and broadcastExpanded also
                        // makes the expanded playlist the current one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread right after expanding, moving
                            // the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist runs its checks, so the status is SAVING even on the
                // path where no playlist is current.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent, so a
        // CANCEL takes effect while an earlier request is still being handled. The CANCEL intent
        // is still passed on and later reaches onHandleIntent.
        if (intent != null) {
            if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intentLoaded = new Intent();
            intentLoaded.setAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

            // Setting currentPlaylist here makes the loaded playlist the one later EXPAND and SAVE
            // requests use.
            currentPlaylist = playlist;

            intentLoaded.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", filename);
            intentLoaded.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intentLoaded);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intentNotLoaded = new Intent();
        intentNotLoaded.setAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

        intentNotLoaded.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS", status.name());
        intentNotLoaded.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intentNotLoaded);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intentExpanded = new Intent();
            intentExpanded.setAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intentExpanded.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(intentExpanded);
        }
    }
}
