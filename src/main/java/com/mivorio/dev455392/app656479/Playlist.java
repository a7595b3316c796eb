/*
 * Holds a screen's tracks as AudioItems with a current index and a shuffled play order, and moves
 * through them with next and previous under the repeat and shuffle modes. PlaylistExpander turns
 * the four resource arrays into items, downloading remote .m3u lists over HTTP on the caller's
 * thread. Its build hands those items to a new Playlist and shuffles its order at once.
 * PlaylistLoader writes a Playlist with its order and current index to a JSON file in the files
 * dir and reads it back into a new instance. The items list and order array are package-visible so
 * the expander and loader fill them directly; order is used only while its length equals the item
 * count.
 */
package com.mivorio.dev455392.app656479;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, their play order and the current track.
 *
 * <p>A screen describes its tracks in four parallel string arrays, {@code R.array.<Screen>_track_files},
 * {@code _track_titles}, {@code _track_descriptions} and {@code _track_types}. Each type is one of:
 * <ul>
 * <li>"asset": the file is a path under src/main/assets/&lt;folder&gt;/, where {@link #folder}
 * is the first path segment of the expander's name ("Audio590103/playlist_0" gives
 * "Audio590103");</li>
 * <li>"file": the file is the http URL of an audio file;</li>
 * <li>"live": the file is the http URL of a live stream ({@code streamType.isLive()}, not
 * cacheable);</li>
 * <li>"playlist": the file is the http URL of a remote .m3u list. Such an entry makes the arrays
 * {@link #isExpandable}; {@link PlaylistExpander#expand} downloads the list and puts its entries
 * in its place as "file" items, titled from {@code #EXTINF:<seconds>,<title>}.</li>
 * </ul>
 *
 * <p>The items keep the order of the arrays. In {@link ShuffleMode#SHUFFLE} next and previous
 * follow a shuffled order instead; {@link RepeatMode#ALL_TRACKS} wraps around at either end.
 */
public class Playlist {
    /**
     * Stored by name in the saved JSON and read back with valueOf, so renaming a constant makes
     * older files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Saved and loaded by name like RepeatMode; SHUFFLE takes effect only once order holds one
     * entry per item.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    /**
     * These must match the strings in the _track_types arrays; expand treats a missing type, or
     * any string other than these, as "file".
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_LIVE = "live";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * One generator for all lists, so every shuffle call draws from the same sequence.
     */
    private static final Random random = new Random();

    /** Stays the same when the list is expanded or loaded again; see {@link #isSamePlaylist}. */
    public String id;
    public String name;
    /** Asset sub-folder of the "asset" items. */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this list, kept up to date by AudioService while it holds it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** Class name of the screen the list belongs to. */
    public String activityName;
    public String classFilter;

    /**
     * Filled only by the expander and the loader, in the order of the arrays or of the saved file;
     * currentIndex and order hold indexes into this list.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order. */
    int[] order = new int[0];
    /**
     * Either -1 or a valid index: setCurrentIndex maps invalid values to -1, and next and previous
     * only pick indexes that exist.
     */
    private int currentIndex = -1;

    /**
     * Package-private: lists come from PlaylistExpander.build or PlaylistLoader.
     */
    Playlist() {
    }

    /** True if any track type of the arrays is a remote list, so the list must be expanded. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        String[] files = context.getResources().getStringArray(filesArray);
        // Only positions that have both a type and a file count, so a trailing type without a file
        // is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebug() {
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false even while no track is current and
        // currentIndex is -1 too.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key the audio cache files the item's progress under: its uri. */
    public String getItemKey(int index) {
        // Null for an invalid index, so callers must check the key before using it for a cache
        // lookup.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Linear search with isSameItem; the first match wins, so a duplicate track resolves to its
     * earliest index.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same search, compared by uri alone.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list of the same screen, though maybe another instance or expanded anew. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares id and name only, not the items, so a list reloaded from JSON or expanded again
        // with new episodes still counts as the same.
        return other != null && AudioItem.equal(id, other.id) && AudioItem.equal(name, other.name);
    }

    /** This very list, or one with the same tracks and current track. */
    public boolean matches(Playlist other) {
        // Beyond isSamePlaylist, also requires equal items in array order and the same current
        // index; the shuffled order is not compared, which is what hasSameOrder is for.
        return this == other || (isSamePlaylist(other) && sameItems(other)
                && currentIndex == other.currentIndex);
    }

    /** The same tracks in the same shuffled order. */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        // Items are compared before the order arrays; two lists with the same items and empty
        // order arrays count as the same order.
        if (other == null || !sameItems(other) || order.length != other.order.length) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares item by item in array order; both callers have already ruled out a null other.
     */
    private boolean sameItems(Playlist other) {
        if (items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Shuffles every index first, then moves the current track to the front. Example: three
        // items, current index 2, shuffle gives [1,2,0], and the result is [2,1,0].
        Collections.shuffle(indexes, random);
        if (currentIndex != -1) {
            // Boxing selects remove(Object), so the value currentIndex is removed rather than the
            // element at that position.
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        // A fresh array as long as the item list, which is the length inShuffledOrder requires.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end the current track stays, unless repeat
     * is ALL_TRACKS, which goes back to the first. With no current track the first becomes current.
     */
    public void next(AdvanceMode mode) {
        // With no current track positionOf gives -1, so position + 1 is 0 and the first track in
        // play order becomes current. Example: sequential, three items, current 2: 3 is not below
        // 3, so ALL_TRACKS wraps to index 0 and other modes stay on 2.
        int position = positionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = itemAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = itemAt(0);
        }
    }

    /** Moves to the previous track in play order; the mirror of {@link #next}. */
    public void previous() {
        // With no current track, the first track in play order becomes current, the same as next.
        if (currentIndex == -1) {
            currentIndex = items.isEmpty() ? -1 : itemAt(0);
            return;
        }
        // In shuffle the position is a place in order. Example: order [2,0,1] with current 0 gives
        // position 1, so index 2 becomes current.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = itemAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
        }
    }

    private boolean inShuffledOrder() {
        // The length check falls back to array order when order does not fit the items, for
        // instance after a load, so itemAt stays inside order's bounds.
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size();
    }

    /** The place of an item in play order, -1 for none. */
    private int positionOf(int index) {
        // Without shuffle a track's position and its index are the same number.
        if (index == -1 || !inShuffledOrder()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The item at a place in play order. */
    private int itemAt(int position) {
        return inShuffledOrder() ? order[position] : position;
    }

    /**
     * Builds a Playlist from the screens' track arrays. Screens create it with a Context and
     * {@link #fromResources}; the playlist managers create it with the id and name of the list to
     * expand and call {@link #expand} on their worker thread, which downloads the remote lists.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand runs, RUNNING while it reads entries, then DONE, FAILED after a
         * remote list error, or CANCELLED whenever cancel is called.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** E.g. "Audio182757/playlist_1"; its first path segment is the asset folder. */
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen; it is also the id of the list. */
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        /**
         * Not cleared by expand, so a second expand call appends to the items of the first.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the worker between entries.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        /**
         * The id is kept as ownerClassName, which build uses as the list's id, activity name and
         * class filter.
         */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Reads the four arrays and expands them. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions,
                                              int types) {
            // Any remote list downloads run on the calling thread as part of this call.
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /**
         * Adds one item per entry, and the entries of each "playlist" entry's remote list in its
         * place. A list that cannot be read makes {@link #build} return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // A cancel before the start keeps CANCELLED, so build returns null.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // Checked before each entry, so a cancel takes effect between entries and never
                // interrupts a download in progress.
                if (state == State.CANCELLED) {
                    return this;
                }
                // Shorter arrays are padded: a missing type counts as "file", and a missing title
                // or description as an empty string.
                String type = i < types.length ? types[i] : TYPE_FILE;
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if (TYPE_PLAYLIST.equals(type)) {
                    try {
                        // The entry's own title is not used; each remote entry takes its title
                        // from the list and shares this entry's description.
                        addRemoteList(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The first failing list ends the expansion; the items added so far stay,
                        // but build now returns null.
                        state = State.FAILED;
                        return this;
                    }
                } else {
                    AudioItem.StreamType streamType = TYPE_ASSET.equals(type) ? AudioItem.StreamType.ASSET
                            : TYPE_LIVE.equals(type) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.FILE;
                    items.add(new AudioItem(files[i], title, description, streamType));
                }
            }
            // A cancel during the last entry keeps CANCELLED, so build still returns null.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private void addRemoteList(String url, String description) throws IOException {
            // A blocking HTTP GET; any status other than 200 becomes an IOException, which expand
            // turns into FAILED.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The title and seconds from an #EXTINF line carry over to the next URI line and
                // are reset after it, so a URI with no #EXTINF of its own gets the line text as
                // title and 0 seconds.
                String title = null;
                int seconds = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:312,Episode 4" gives title "Episode 4" and 312
                        // seconds; without a comma the title is null and the whole rest of the
                        // line is the duration.
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        try {
                            // 8 is the length of "#EXTINF:"; a duration that is not an integer,
                            // such as "12.5", leaves 0 seconds.
                            seconds = Integer.parseInt(line.substring(8, comma != -1 ? comma : line.length()).trim());
                        } catch (NumberFormatException e) {
                            seconds = 0;
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry resolves against the list's own URL; an absolute URL is
                        // kept as it is.
                        String uri = new URL(new URL(url), line).toString();
                        AudioItem item = new AudioItem(uri, title != null ? title : line, description,
                                AudioItem.StreamType.FILE);
                        // Clamps a negative duration such as the -1 some lists use to 0.
                        item.duration = Math.max(seconds, 0);
                        items.add(item);
                        title = null;
                        seconds = 0;
                    }
                }
                reader.close();
            } finally {
                // Runs on every path, including an error status and a read failure.
                connection.disconnect();
            }
        }

        /** The list, or null after a failed or cancelled expansion. */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            // With no ownerClassName, the name doubles as the id.
            playlist.id = ownerClassName != null ? ownerClassName : name;
            playlist.name = name;
            // Only the text before the first '/' counts: "A/b/c" gives "A".
            playlist.folder = name != null && name.indexOf('/') != -1 ? name.substring(0, name.indexOf('/')) : "";
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.activityName = ownerClassName;
            playlist.classFilter = playlist.id;
            // The built list shares the same AudioItem objects with the expander; they are not
            // copied.
            playlist.items.addAll(items);
            // There is no current track yet, so this is a full random permutation, and in SHUFFLE
            // the first next call starts at its first entry.
            playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a running expansion after the entry it is reading. */
        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a Playlist to a JSON file in the app's files dir ({@code new PlaylistLoader(playlist)
     * .save(...)}) and loads it back ({@code load(...)}, then {@link #buildPlaylist}), with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        /**
         * FAILED is set on any read, parse or write error; CANCELLED is only ever set from
         * outside.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the file was saved, ms since the epoch. */
        public long timestamp;
        /** Set to CANCELLED by the managers to drop a load in progress. */
        public volatile State state = State.PENDING;

        /**
         * Set by the constructor that takes a Playlist, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            // A load cancelled before it starts does nothing and leaves playlist as it was.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                // The whole file is read into memory before it is parsed.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), file));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp, playlist or other required key throws JSONException, which
                // is rethrown as an IOException naming the file.
                timestamp = object.getLong("timestamp");
                playlist = fromJson(object.getJSONObject("playlist"));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(file + ": " + e.getMessage(), e);
            }
            // A cancel that arrives while reading keeps CANCELLED, but the parsed playlist is
            // already stored.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /** The loaded list, null before a successful load. */
        public Playlist buildPlaylist(Context context) {
            // Only FAILED is checked, so after a cancelled load this still returns whatever
            // playlist holds.
            return isFailed() ? null : playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // A null value given to put removes the key, so fields that were null when saved are
            // absent here and come back as null through the fallback.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", "");
            // The mode and player state names are required and must match existing enum constants.
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.activityName = json.optString("activityName", null);
            p.classFilter = json.optString("classFilter", null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // streamType is the only required field of an item; the other fields fall back to
                // null.
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.StreamType.valueOf(o.getString("streamType")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.pubDate = o.optString("pubDate", null);
                item.author = o.optString("author", null);
                item.subtitle = o.optString("subtitle", null);
                // 0 when the duration was not saved.
                item.duration = o.optInt("duration", 0);
                p.items.add(item);
            }
            // Read as saved, even when its length no longer matches the items; inShuffledOrder
            // then ignores it.
            JSONArray order = json.getJSONArray("order");
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++) {
                p.order[i] = order.getInt(i);
            }
            // A saved index outside the loaded items becomes -1 through setCurrentIndex.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /** Writes the list given to the constructor, stamped with the current time. */
        public void save(Context context, String file) throws IOException {
            // Unlike load, save does not check for CANCELLED; it needs the constructor that takes
            // a Playlist.
            state = State.RUNNING;
            try {
                JSONObject p = new JSONObject();
                p.put("id", playlist.id);
                p.put("name", playlist.name);
                p.put("folder", playlist.folder);
                p.put("repeatMode", playlist.repeatMode.name());
                p.put("shuffleMode", playlist.shuffleMode.name());
                p.put("playerState", playlist.playerState.name());
                p.put("description", playlist.description);
                p.put("author", playlist.author);
                p.put("imageUrl", playlist.imageUrl);
                p.put("link", playlist.link);
                p.put("activityName", playlist.activityName);
                p.put("classFilter", playlist.classFilter);
                // Saved as the raw field, so -1 is written when no track is current.
                p.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("streamType", item.streamType.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("pubDate", item.pubDate);
                    o.put("author", item.author);
                    o.put("subtitle", item.subtitle);
                    o.put("duration", item.duration);
                    array.put(o);
                }
                p.put("items", array);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                p.put("order", order);
                // Taken before the write and kept in timestamp even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject object = new JSONObject();
                object.put("timestamp", timestamp);
                object.put("playlist", p);
                // FileOutputStream replaces the content of any existing file of that name.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file));
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the stream has closed without an error.
                state = State.DONE;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(file + ": " + e.getMessage(), e);
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
