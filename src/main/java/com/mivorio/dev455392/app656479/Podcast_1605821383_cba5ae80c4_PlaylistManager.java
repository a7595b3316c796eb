/*
 * Runs the podcast's episode list through three requests handled one at a time on the
 * IntentService worker thread. LOAD reads a saved list and may reject it as too old. EXPAND
 * downloads the RSS feed, turns each item with an enclosure into an AudioItem, and can save the
 * result. SAVE writes the shared static list. Each step stores a PlaylistStatus in shared
 * preferences before it sends a local broadcast, so receivers that call the static getters see the
 * new state. CANCEL is handled in onStartCommand instead of the queue, so it reaches the loader or
 * expander that is running.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads, expands and saves the podcast's episode list on the IntentService worker thread, like
 * the audio screens' managers. EXPAND fetches the podcast's RSS feed (the URL in
 * R.string.Podcast_1605821383_cba5ae80c4_feed_url) and makes an AudioItem of each item; LOAD
 * reads a list saved by SAVE or by EXPAND with SAVE_AFTER_EXPANDING. CANCEL takes effect in
 * onStartCommand. The status is also kept in shared preferences for the static getters.
 */
public class Podcast_1605821383_cba5ae80c4_PlaylistManager extends IntentService {

    /**
     * Shared prefix of the action and broadcast names below. Receivers must match the full string,
     * such as this prefix plus "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev455392.app656479.Podcast_1605821383_cba5ae80c4.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys used both on requests sent to the service and on the broadcasts it sends back.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev455392.app656479.PlaylistManager.extra.PLAYLIST_ID";

    /** The list's id: the class name of the list screen, which the episode screen's name contains. */
    static final String PLAYLIST_ID = "com.mivorio.dev455392.app656479.Podcast_1605821383_cba5ae80c4";
    /**
     * Passed to the expander as the list's name, together with PLAYLIST_ID.
     */
    static final String PLAYLIST_NAME = "Podcast_1605821383_cba5ae80c4/episodes";

    /**
     * This preferences file holds only KEY_STATUS. That lets the static status getters work from
     * any context, even when no service instance exists.
     */
    private static final String SETTINGS_NAME = "com.mivorio.dev455392.app656479.Podcast_1605821383_cba5ae80c4.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * When the parser reports this namespace, an element is matched as "itunes:" plus its local
     * name, whatever prefix the feed declares.
     */
    private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /** The item elements an episode is read from, after the enclosure's url. */
    private static final List<String> FEED_FIELDS = Arrays.asList(
            "title", "description", "pubDate", "itunes:duration", "itunes:author", "itunes:subtitle");

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * The instance's own copy of the stored status. broadcastError and the not-loaded broadcast
     * read it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current LOAD or SAVE, replaced by each one. CANCEL and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set only in readFeed after the download finishes. While the feed is being fetched, a cancel
     * can only be seen through the cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    /** Set by CANCEL on the main thread, read on the worker thread; it stays set. */
    private volatile boolean cancelled;
    /** The episodes the screens show: set by LOAD and EXPAND, written by SAVE. */
    private static Playlist playlist;

    /**
     * Set in onCreate, which runs before any intent is handled. Every broadcast goes through it,
     * so none leaves the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast_1605821383_cba5ae80c4_PlaylistManager() {
        super("Podcast_1605821383_cba5ae80c4_PlaylistManager");
    }

    /**
     * Read by the screens. The worker thread replaces the list after a successful LOAD or EXPAND.
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Lets a caller hand over a list for a later SAVE, which writes whatever this field holds.
     */
    static void setPlaylist(Playlist playlist) {
        Podcast_1605821383_cba5ae80c4_PlaylistManager.playlist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast_1605821383_cba5ae80c4_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the saved list however old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /** UNKNOWN when no status was ever stored. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Only setStatus writes KEY_STATUS, and always with an enum name, so valueOf finds a
        // constant.
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * True while a LOAD or EXPAND is in progress, as last stored by setStatus.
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
        // A save in progress is left to finish; a load or an expansion is dropped.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // An expander left from an earlier EXPAND may already be done, so only a pending or
        // running one is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before super queues the intent, so it reaches work already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never reset for the instance. A later EXPAND skips the fetch, and a
            // later LOAD reports CANCELLED_LOADING even when its file loaded.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still queued. onHandleIntent matches none of its branches and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day. A file saved 30 hours ago then comes back
            // STALE, while the 0 from createLoadIntent accepts it.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty name skips the load and ends in ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist loaded = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel during it wins over the result, even over a
                // list that loaded.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    // Set before the broadcast, so receivers calling getPlaylist see it.
                    playlist = loaded;
                    final Intent loadedIntent = newBroadcast(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    // The status (STALE, NOT_FOUND or ERROR_LOADING) tells why.
                    final Intent notLoadedIntent = newBroadcast(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then ends in
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (!cancelled) {
                try {
                    expanded = readFeed(getString(R.string.Podcast_1605821383_cba5ae80c4_feed_url));
                } catch (IOException | XmlPullParserException e) {
                    // A network or parse failure leaves expanded null, which is reported as
                    // ERROR_EXPANDING below.
                    e.printStackTrace();
                }
            }
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, PLAYLIST_ID);
            } else if (expanded != null) {
                // Stored before the broadcast, so a receiver calling isExpanding already sees
                // false.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService learns of the new list before the field is replaced and the screens
                // are told.
                AudioService.onPlaylistExpanded(expanded);
                playlist = expanded;
                final Intent expandedIntent = newBroadcast(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // Saved after the broadcast, so receivers hear of the list before any save result.
                if (saveAfterExpanding) {
                    // This moves the status on through SAVING to SAVED or ERROR_SAVING, each with
                    // its own broadcast.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, PLAYLIST_ID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever the static list holds, such as one passed to setPlaylist. A null
            // list gives ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // CANCEL is handled in onStartCommand
    }

    /**
     * The feed's episodes: each RSS item gives its title, description, pubDate, itunes:duration
     * (seconds), itunes:author, itunes:subtitle and the enclosure's url.
     */
    private Playlist readFeed(String feedUrl) throws IOException, XmlPullParserException {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String[]> details = new ArrayList<>();
        // A failed connection or an HTTP error response surfaces as an IOException from
        // getInputStream.
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the document.
            parser.setInput(in, null);
            // Null outside an item, so channel-level elements such as the feed's own title are
            // ignored.
            String[] item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = ITUNES_NAMESPACE.equals(parser.getNamespace())
                            ? "itunes:" + parser.getName() : parser.getName();
                    if ("item".equals(name)) {
                        // url, title, description, pubDate, duration, author, subtitle
                        item = new String[7];
                    } else if (item != null) {
                        if ("enclosure".equals(name)) {
                            // The enclosure's url attribute, read with no namespace.
                            item[0] = parser.getAttributeValue(null, "url");
                        } else {
                            // Field n of FEED_FIELDS goes to slot n+1. For example, title (0) goes
                            // to item[1] and itunes:duration (3) to item[4].
                            int field = FEED_FIELDS.indexOf(name);
                            if (field != -1) {
                                // nextText reads up to the element's end tag, so the loop carries
                                // on after it. An element that has child elements makes it throw
                                // XmlPullParserException.
                                item[field + 1] = parser.nextText().trim();
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // An item with no enclosure url is dropped. A missing title falls back to the
                    // url.
                    if (item[0] != null) {
                        files.add(item[0]);
                        titles.add(item[1] != null ? item[1] : item[0]);
                        descriptions.add(item[2]);
                        // details keeps one array per kept item, in the same order as files, for
                        // the pass after expanding.
                        details.add(item);
                    }
                    item = null;
                }
            }
            in.close();
        } finally {
            // Runs whether or not reading failed. Any exception still propagates to
            // onHandleIntent.
            connection.disconnect();
        }

        String[] types = new String[files.size()];
        // Every episode gets the type "file".
        Arrays.fill(types, "file");
        expander = new Playlist.PlaylistExpander(PLAYLIST_ID, PLAYLIST_NAME);
        Playlist episodes = expander.expand(files.toArray(new String[0]), titles.toArray(new String[0]),
                descriptions.toArray(new String[0]), types).build();
        if (episodes != null) {
            // Episode i takes its extra fields from details.get(i), pairing by position with the
            // arrays given to expand.
            for (int i = 0; i < episodes.size(); i++) {
                AudioItem episode = episodes.getItem(i);
                String[] item = details.get(i);
                episode.pubDate = item[3];
                episode.duration = parseSeconds(item[4]);
                episode.author = item[5];
                episode.subtitle = item[6];
            }
        }
        return episodes;
    }

    /** An itunes:duration in seconds, given as seconds, M:SS or H:MM:SS; 0 when unreadable. */
    private static int parseSeconds(String text) {
        if (text == null) {
            return 0;
        }
        try {
            int seconds = 0;
            // Each part multiplies the running total by 60 and adds itself. "1:02:03" gives 1,
            // then 62, then 3723; "4:05" gives 245; "90" gives 90.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
            return seconds;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;
        fileLoader = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the age is measured from when loading started.
            final long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            // A cancelled or failed load returns null without setting a status of its own.
            if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                return null;
            }
            // A max age of 0 turns the check off; a timestamp in the future counts as stale.
            long age = now - fileLoader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            loaded = fileLoader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent assigns the list and broadcasts it.
            AudioService.onPlaylistLoaded(loaded);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loaded;
    }

    /** A null list or an empty file name ends in ERROR_SAVING without writing. */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            try {
                // On success the method returns early. Every failure falls through to ERROR_SAVING
                // below.
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = newBroadcast(BROADCAST_PLAYLIST_SAVED);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static Intent newBroadcast(String action) {
        final Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT too, because a filter matches only if it
        // holds every category on the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Carries the status, so receivers can tell which stage failed. */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = newBroadcast(BROADCAST_ERROR);
        // Reads the status field, so setStatus must run before this call, as every caller does.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's own readers. The stored copy serves the static getters.
        this.status = status;
        // commit writes at once, so the stored status is current before the broadcast that
        // follows; this runs on the worker thread.
        getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_STATUS, status.name()).commit();
    }
}
