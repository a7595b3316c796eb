/*
 * Drives one MediaPlayer at a time through Preparing, Playing, Paused and Stopped. Every state
 * change goes through setState, which also copies the state into the held playlist and broadcasts
 * it together with the player type and the item. Each new track gets a fresh player, and the
 * listeners ignore callbacks from any player that is no longer the current one. Static methods let
 * playlist managers hand over lists from other threads; the lists are posted to the main looper
 * and applied to the running instance. A Runnable reposts itself every second to broadcast the
 * position while a track plays.
 */
package com.mivorio.dev455392.app656479;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current Playlist with MediaPlayer, started by the actions below and bound by the
 * screens through a {@link WeakBinder}. Assets are opened from the playlist's asset folder, URLs
 * are streamed, or played from their kept download in the shared audio cache. Every change goes
 * out as a local broadcast (category DEFAULT); while a track plays the service runs in the
 * foreground with a notification.
 */
public class AudioService extends Service {
    /**
     * Preparing lasts from setDataSource until onPrepared; Stopped is also the state after any
     * playback error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.mivorio.dev455392.app656479.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The channel for the playback notification, created in buildNotification on Android O and
     * later.
     */
    static final String CHANNEL_ID = "playback";
    static final int NOTIFICATION_ID = 1;
    /**
     * The period of the position broadcasts sent while playing.
     */
    static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the statics the playlist managers call. */
    private static AudioService instance;
    /**
     * A handler on the main looper; the position task and the posted playlist hand-overs run on
     * it, the same thread as the service's lifecycle callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Index a PLAY without a track index starts from. */
    public int startIndex;
    /** Index of the track in the player, -1 for none. */
    public int currentIndex = -1;
    /** Who plays: 0 the audio screens, 2 the podcast screen (the PLAYER_TYPE extra). */
    public int playerType;

    private Playlist playlist;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The current track plays from its kept download in the shared audio cache. */
    private boolean playingCachedFile;
    private String nowPlayingText = "";
    private boolean pendingAutoplay;
    private boolean active;
    /**
     * Milliseconds to seek to once the new player is prepared; it also holds the seek of a PLAY
     * that is waiting for its list.
     */
    private int pendingSeek;
    /** A PLAY for a list not held yet: its id and track, until onPlaylistLoaded brings it. */
    private String pendingPlaylistId;
    /**
     * -1 means none; if the index is still invalid when the list arrives, startIndex is used
     * instead.
     */
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The task stops rescheduling itself once the state is no longer Playing, so a pause ends the
     * loop with no extra step. The callers remove it before posting, which keeps two copies from
     * running.
     */
    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                sendPosition(getPosition());
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hand-overs below reach the service through this field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mainHandler.removeCallbacks(positionTask);
        // A newer instance that has set itself in its own onCreate is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, START and any unknown action fall through and only return
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The PLAYER_TYPE extra replaces the player type only when it is present; otherwise
            // the previous value stays.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // At an end without repeat the track stays, and so does the player.
                int before = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                // Moving to another index always restarts from 0 with a new player.
                if (playlist.getCurrentIndex() != before) {
                    play(playlist.getCurrentIndex(), 0);
                }
            }
        }
        // With NOT_STICKY, a service whose process is killed is not recreated until it is started
        // again.
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 means no index; below it becomes the playlist's current track or startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Every PLAY that names a list other than the held one takes this path, even with a valid
        // index; without a load intent the request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list is not here (e.g. a download finished after its screen went away): have
            // its manager load it; onPlaylistLoaded then plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                // A later PLAY for another list overwrites these fields, so only the latest
                // request waits.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The list will not arrive, so nothing waits for it any more, and the error
                    // broadcast reports why.
                    pendingPlaylistId = null;
                    sendError(e.toString());
                }
            }
            return;
        }
        // A PLAY without a list id does nothing while no list is held.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 on a 5-track list falls back to the list's current track, or to
            // startIndex if that one is invalid too.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // All four conditions must hold, so a PLAY for a different item at the same index, or a
        // PLAY after a stop, builds a new player.
        if (index == currentIndex && player != null && playbackState != PlaybackState.Stopped
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // The track is loaded already: go on where it is, or where asked.
            if (seekTo > 0) {
                // A seek of 0 is never sent here, so a PLAY without SEEK_TO keeps the current
                // position.
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index, seekTo);
    }

    /** Plays the playlist's track at index from seekTo ms. */
    private void play(int index, int seekTo) {
        // A null item leaves the old player and the old state untouched.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one exists; any callbacks it still has pending
        // are filtered out by the mp != player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Drops callbacks from a player that has since been replaced or released.
                if (mp != player) {
                    return;
                }
                if (pendingSeek > 0) {
                    // The seek is issued before start, and the field is cleared so a later prepare
                    // does not repeat it.
                    mp.seekTo(pendingSeek);
                }
                pendingSeek = 0;
                mp.start();
                setState(PlaybackState.Playing);
                // The service goes into the foreground only once sound plays; pause, stop and
                // errors take it out again.
                startForeground(NOTIFICATION_ID, buildNotification());
                // Removed before posting, so only one position loop runs.
                mainHandler.removeCallbacks(positionTask);
                mainHandler.post(positionTask);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player) {
                    onTrackCompleted();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    fail("MediaPlayer error " + what + "/" + extra);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackChanged);
        setState(PlaybackState.Preparing);
        // This is checked once per play, so a download that finishes while the item streams is
        // used only when the track is played again.
        String cachedFile = getCachedFile(item);
        playingCachedFile = cachedFile != null;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty
                // or null folder opens "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed on every path.
                    fd.close();
                }
            } else if (item.isResource()) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else {
                // URLs, local paths and file: URIs all go through the string form, with a kept
                // download replacing the URL.
                player.setDataSource(playingCachedFile ? cachedFile : item.uri);
            }
            // Preparation is asynchronous; onPrepared or onError then moves the state on.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure here, I/O or runtime, ends this track and broadcasts the uri with the
            // exception's message.
            fail(item.uri + ": " + e.getMessage());
        }
    }

    /** The file of the item's kept download in the shared audio cache, or null if there is none. */
    private static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(PlaylistAdapter.SHARED_CACHE_FILE);
        // Only the registered map of the shared cache file is consulted, and only for web files
        // that are not live.
        if (cache == null || !item.isCacheable() || !cache.isCached(item.uri)) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        // A kept entry whose file has gone from the disk falls back to streaming.
        return new File(path).exists() ? path : null;
    }

    private void onTrackCompleted() {
        // ONE_TRACK replays the same index from the start with a new player.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(currentIndex, 0);
            return;
        }
        int before = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // With ALL_TRACKS, the track at the index next left is played even if the index did not
        // move; otherwise an unmoved index stops playback.
        if (playlist.getCurrentIndex() != before || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    /** Stops, then reports the error, so that the screens' Stopped handlers don't blank it. */
    private void fail(String message) {
        // Unlike stop, this keeps the service running and leaves the now-playing text as it is.
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError(message);
        stopForeground(true);
    }

    private void sendError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void resume() {
        // Reached only from onPlay, and only for a loaded player that is in the Paused state.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        mainHandler.removeCallbacks(positionTask);
        mainHandler.post(positionTask);
    }

    private void pause() {
        // Ignored unless a track is playing; a pause while Preparing has no effect, and the track
        // starts once it is prepared.
        if (player != null && playbackState == PlaybackState.Playing) {
            player.pause();
            mainHandler.removeCallbacks(positionTask);
            setState(PlaybackState.Paused);
            // The notification goes away with the foreground state, while the service itself keeps
            // running.
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        mainHandler.removeCallbacks(positionTask);
        // Broadcasts only on a real change, so repeated STOPs stay quiet; the foreground state is
        // dropped and the service ends either way.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            setNowPlayingText("");
        }
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The held playlist gets the same state; a list handed over later is given it in
            // takeFreshPlaylist.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The item whose state changed, the one that stopped too.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem != null ? currentItem : AudioItem.empty());
        send(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        // After a stop, getCurrentItem gives the empty item, so FILE is then an empty string.
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast the service sends carries the DEFAULT category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Creating a channel that already exists with the same values changes nothing, so this
        // runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The content is the now-playing text at the moment of building; later text changes do not
        // rebuild the notification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .build();
    }

    /**
     * A list fresh from a playlist manager: it starts a PLAY that waited for it, or replaces the
     * same list in the service, keeping the track that plays. Called on the manager's thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting moves the hand-over onto the main thread, where the service's callbacks run. If
        // no instance is running when the post executes, the list is dropped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeFreshPlaylist(loaded);
                }
            }
        });
    }

    /** Like {@link #onPlaylistLoaded}, for a list a manager has just expanded. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeFreshPlaylist(Playlist fresh) {
        // Null or empty lists are ignored.
        if (fresh == null || fresh.size() == 0) {
            return;
        }
        // A waiting PLAY comes first: its list replaces the held one, whatever that one is.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(fresh.id)) {
            pendingPlaylistId = null;
            playlist = fresh;
            int track = fresh.isValidIndex(pendingTrack) ? pendingTrack : startIndex;
            play(track, pendingSeek);
            return;
        }
        // While another list is held, a list that is neither waited for nor the same list is
        // ignored.
        if (playlist == null || playlist.isSamePlaylist(fresh)) {
            if (currentItem != null && playbackState != PlaybackState.Stopped) {
                // The playing item is looked up with indexOf in the new list, because its position
                // may have moved; both the list's index and currentIndex take the result.
                int index = fresh.indexOf(currentItem);
                fresh.setCurrentIndex(index);
                currentIndex = index;
            }
            fresh.playerState = playbackState;
            playlist = fresh;
            // A pending autoplay is used up only when nothing plays; while a track runs, it waits
            // for a later list.
            if (pendingAutoplay && playbackState == PlaybackState.Stopped) {
                pendingAutoplay = false;
                play(fresh.isValidIndex(fresh.getCurrentIndex()) ? fresh.getCurrentIndex() : startIndex, 0);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** Whether a list handed over later should start playing at once. */
    public void setPendingAutoplay(boolean autoplay) {
        pendingAutoplay = autoplay;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded in the player, or {@link AudioItem#empty()}. */
    public AudioItem getCurrentItem() {
        // Once Stopped, no item is reported, even though currentItem still holds the last track.
        return currentItem != null && playbackState != PlaybackState.Stopped ? currentItem : AudioItem.empty();
    }

    /** A track is preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null && playbackState != PlaybackState.Stopped;
    }

    private boolean isPrepared() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    /** In ms, -1 when no track is ready. */
    public int getPosition() {
        // Also -1 while Preparing, because isPrepared requires Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is ready. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // The player reports the old position until its seek completes: send the one asked for.
            player.seekTo(position);
            sendPosition(position);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The track comes over the network. */
    public boolean isStreaming() {
        // A kept download of a web URL counts as local even though the item's uri is http.
        return hasTrack() && currentItem.isShareable() && !playingCachedFile;
    }

    /** The track comes from the device: an asset, a file, a resource or a kept download. */
    public boolean isPlayingLocal() {
        return hasTrack() && !isStreaming();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when no list is held, and setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
