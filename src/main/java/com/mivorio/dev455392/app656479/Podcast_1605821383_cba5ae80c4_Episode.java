/*
 * Shows one podcast episode from a shared playlist and runs its playback and download controls.
 * The screen binds to two services: AudioService plays the shared Playlist, and AudioCacheService
 * tracks each item's cache state, download and saved seek position, keyed by uri. trackIndex
 * selects the episode on screen. showTrack fills the views, and syncSeekBar, updatePlaybackUi and
 * updateCacheMenu keep the seek bar, play/pause buttons, status line and menu in step with
 * whichever services are bound. Three local broadcast receivers, registered in onStart and removed
 * in onStop, feed playback, cache and download events into the same helpers, and most of their
 * branches ignore any uri other than the shown one.
 */
package com.mivorio.dev455392.app656479;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1605821383_cba5ae80c4_Episode extends MivorioActivity {
    /**
     * Static, so all instances share one value. When false, onCreateContextMenu leaves out the
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static and shared by all instances. isParentReachable asks it about this activity with the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Position of the podcast list class within the activity_000_classes string array, searched
     * for in onCreate. It stays -1 when there is no match, and showTrack passes it to
     * ActivityHelper.getActivityTitle.
     */
    int activityIndex = -1;
    private AudioCacheService audioCacheService;
    /**
     * Index into playlist of the episode on screen, where -1 means none. It is saved under "Track"
     * and compared with the service's currentIndex to decide whether the shown episode is the one
     * loaded in the player.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * onStart replaces this with the stored preference. playTrack streams an uncached cacheable
     * item only when this is STREAM, and otherwise starts a download that plays when done.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Main-thread handler that restores the status text a few seconds after a delete broadcast.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint for the play/pause icons and the time, status, track and date text. applyColors
     * replaces it, and it keeps this translucent white if no toolbar theme attribute is found.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Visibility that the next blink tick applies to the current-time view. Each tick flips it.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    /**
     * Both listeners are created once and reused, so setPlaying can swap which one handles taps on
     * the buttons area.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Binding callback for AudioService. Once connected, it reconciles this screen's playlist with
     * the one the service holds: it installs ours when the service has none or an idle one, and
     * adopts the service's instance when both describe the same list. When the screen has no
     * playlist yet, it takes the service's list only if that list was started by this activity.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a weak reference, so get() can return null. The
            // early return then leaves audioServiceBound false.
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // This runs before the playlist is reconciled. If playlist is still null here,
            // syncSeekBar finds no current track and no item, and the bar goes to 0.
            syncSeekBar();

            if (playlist != null) {
                // We've been started with a playlist.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service does not have a current playlist. Activate ours.
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value that every play and start intent here carries.
                    // AudioServiceReceiver requires it before reacting to state changes.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Same playlist. Update ours.
                    playlist = currentPlaylist;
                }
                else {
                    // Another playlist is currently active but not playing.
                    // Let's activate ours instead.
                    if (currentPlaylist.playerState != AudioService.PlaybackState.Preparing &&
                        currentPlaylist.playerState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playerState != AudioService.PlaybackState.Paused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilding the menu lets onPrepareOptionsMenu recompute the go-to-current-track
                // item now that audioService is set.
                supportInvalidateOptionsMenu();

                // Blinking resumes only when three things hold: the shown index is the playlist's
                // current one, the service is paused, and the paused item matches. For example,
                // reopening track 3 while track 3 is paused starts the blink, but reopening track
                // 4 does not.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem playlistCurrent = playlist.getCurrentItem();
                    if (playlistCurrent != null && playlistCurrent.isSameItem(audioService.getCurrentItem())) {
                        // We've restored a paused play, so the time blinks.
                        startBlink();
                    }
                }

            }
            else {
                // We've been restored.
                // Retrieve the playlist again.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    // Player type 2 is the type this screen's own play intents set.
                    if (audioService.getPlayerType() == 2) {
                        // Our playlist is playing. Restore and show it.
                        String activityClassName = getClass().getName();
                        // The service's playlist records which activity owns it. An exact
                        // class-name match, or a name containing its classFilter, lets this screen
                        // adopt the list and show its current track.
                        if (activityClassName.equals(currentPlaylist.activityName) ||
                                activityClassName.contains(currentPlaylist.classFilter))
                        {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference sends every helper that null-checks audioService down its
            // no-playback branch.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Binding callback for AudioCacheService. It loads the shared cache file, starts merging this
     * podcast's own cache file, and then refreshes status, seek position and menu for the shown
     * episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unlike the audio connection, audioCacheBound is set even when the weak reference is
            // empty, so onStart treats the cache service as bound either way.
            audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                // AudioCacheServiceReceiver watches for the LOADED broadcast of either of these
                // two file names and refreshes the menu when it arrives.
                audioCacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
                audioCacheService.startMergeLoad("Podcast_1605821383_cba5ae80c4_cache.dat");
                // We're likely started with a playlist. Update status text.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // When the shown episode is the service's current track, the live position
                        // from syncSeekBar is kept. Only other tracks get their saved cache
                        // position, so a playing track's bar is not moved back to an older saved
                        // value.
                        boolean isCurrentTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!isCurrentTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateCacheMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    private FileDownloaderReceiver fileDownloaderReceiver;

    // Toggles the current time view on each tick while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Until the time view has been looked up, a tick does nothing and blinkVisible is not
            // flipped.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while the shown track plays. It reposts itself only while
     * isPlaying is true, so a pause ends the loop after one last update, and syncSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist &&
                        audioService.currentIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less, for example before the player has started, shows as
                    // 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup cached in seekBar. onStop clears the field, so the first call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache state for uri, unless that state is NONE, in which case defaultState is
     * returned. With no cache service the result is always defaultState. For example, a
     * never-cached episode asked with PLAYING reports PLAYING.
     */
    private CacheItem.State getStatusOr(String uri, CacheItem.State defaultState) {
        CacheItem.State status = audioCacheService != null ? audioCacheService.getState(uri) : CacheItem.State.NONE;
        if (status == CacheItem.State.NONE) {
            status = defaultState;
        }
        return status;
    }

    /**
     * Sets the icon and text tint. The value 0xFFFFFFFF asks for the toolbar theme's text colour:
     * onCreate passes it, and onToolbarSwatchReady passes the swatch's text colour. Any other
     * value is used as given.
     */
    private void applyColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute, iconColor keeps its earlier value, which on the
            // first call is the 0xDFFFFFFF default.
            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);
                textColor = ThemeUtils.getTextColor(theme);
                iconColor = textColor;
            }
        }
        else {
            iconColor = textColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN paints the icon in iconColor while keeping the icon's own alpha shape.
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView v = (TextView)findViewById(R.id.time_current);
        if (v != null) {
            v.setTextColor(iconColor);
        }
        v = (TextView)findViewById(R.id.status_text);
        if (v != null) {
            v.setTextColor(iconColor);
        }
        v = (TextView)findViewById(R.id.time_total);
        if (v != null) {
            v.setTextColor(iconColor);
        }

        v = (TextView)findViewById(R.id.track_text);
        if (v != null) {
            v.setTextColor(iconColor);
        }
        v = (TextView)findViewById(R.id.date_text);
        if (v != null) {
            v.setTextColor(iconColor);
        }
    }

    /**
     * startService delivers the intent's action to the service and keeps it running after this
     * screen unbinds. A bind is added only when none exists. Otherwise the seek bar is resynced at
     * once, because no connect callback will come to do it.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            // Set before bindService returns, so onStart and onStop treat a pending bind as live.
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    /**
     * Checking findItem first keeps each id in the menu once, even when more than one branch of
     * onCreateContextMenu offers the same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other state shows its label; for example,
     * PAUSED shows the PAUSED label.
     */
    private void setStatusFromState(CacheItem.State status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.State.STOPPED ||
                status == CacheItem.State.READY)
            {
                statusView.setText("");
            }
            else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Taps on the surrounding buttons area go to
     * the matching listener: pause while playing, play otherwise.
     */
    private void setPlaying(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decides whether a new download may start. It is false without a cache service, and false
     * while the item is queued, downloading, downloaded or playing. Any other state, such as NONE,
     * CANCELLED or ERROR, allows it.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService != null) {
            CacheItem.State state = audioCacheService.getState(uri);
            return state != CacheItem.State.QUEUED &&
                    state != CacheItem.State.DOWNLOADING &&
                    state != CacheItem.State.DOWNLOADED &&
                    state != CacheItem.State.PLAYING;
        }
        return false;
    }

    /**
     * Fills every episode view for the playlist item at index, then refreshes status, seek
     * position, menu and playback controls. If there is no item at index, it returns before
     * trackIndex changes, so the previous episode stays on screen.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item == null)
                return;

            trackIndex = index;

            // Description, if not available, show default message
            final String title = item.title;
            String description = item.description;

            // Date/Time of podcast
            String dateLine = "";
            // pubDate is shown relative to now at minute resolution with abbreviated units and
            // months. If DateParser cannot parse it, the raw pubDate text is shown instead.
            if (item.pubDate != null && item.pubDate.length() > 0) {
                Date d = DateParser.parse(item.pubDate);
                Date now = new Date();
                if (d != null) {
                    CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
                            d.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    dateLine = relativeDate.toString();
                } else {
                    dateLine = item.pubDate;
                }
            }
            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }
            TextView trackText = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // Track numbers are shown 1-based: trackIndex 0 in a 12-item playlist gives x_of_y
                // the values 1 and 12.
                String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText != null) {
                    trackText.setText(trackString);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }

            TextView dateText = (TextView) findViewById(R.id.date_text);
            // An empty dateLine, for example when the item has no pubDate, hides the date view
            // entirely.
            if (dateLine != null && dateLine.length() > 0) {
                if (dateText != null) {
                    dateText.setText(dateLine);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
            }
            TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null) {
                // A null description falls back to no_description. An empty string is shown as it
                // is.
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionText.setText(description);
            }

            TextView artistHeaderText = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            String artist = "";
            if (artist.length() > 0) {
                if (artistHeaderText != null) {
                    artistHeaderText.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeaderText != null) {
                    artistHeaderText.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // The download progress bar is hidden unless this item is downloading, so switching
            // tracks does not leave another item's progress visible.
            updateStatusFor(item.uri);
            if (getStatus(item.uri) != CacheItem.State.DOWNLOADING) {
                hideDownloadProgress();
            }
            // A saved position of 0 or less leaves the bar as it is.
            restoreSeekProgress(item.uri);

            // duration is in seconds, while the seek bar works in milliseconds. For example, 1800
            // seconds gives a max of 1,800,000, matching the millisecond positions from the
            // service and the cache. With no duration, the max and total time are left as before.
            if (item.duration > 0) {
                setTotalTime(FormatUtils.formatDuration(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }
            updateGotoItem();
            updateCacheMenu();
            updatePlaybackUi();

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (")
                    .append(ActivityHelper.getActivityTitle(this, activityIndex))
                    .append(")");
        }
    }

    /**
     * A tap on play uses the preferred player type, the same as context menu id 15.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pauseTrack();
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri) == CacheItem.State.DOWNLOADING;
        }
        return false;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isShowingCurrentTrack() {
        return playlist != null &&
                playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService != null) {
            CacheItem.State state = audioCacheService.getState(uri);
            return state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING;
        }
        return false;
    }

    /**
     * True only when the service holds this playlist and its current index is the shown track.
     * Callers use it to know audioService is non-null before calling on it.
     */
    private boolean isTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty uris never match, so the empty result of getCurrentUri cannot count as a
     * match.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Unlike getStatusOr, this reports NONE when the cache service is not bound and applies no
     * default.
     */
    private CacheItem.State getStatus(String uri) {
        CacheItem.State state = CacheItem.State.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(uri);
        }
        return state;
    }

    /**
     * Acts only when the shown track is the service's current one. It marks that track's cache
     * entry PAUSED, if the cache service is bound, and then sends the PAUSE action. Otherwise it
     * does nothing.
     */
    private void pauseTrack() {
        boolean isTrackPlaying = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
        if (isTrackPlaying) {
            if (audioCacheService != null) {
                String uri = getCurrentUri();
                audioCacheService.setState(uri, CacheItem.State.PAUSED);
            }
            startService(new Intent("com.mivorio.dev455392.app656479.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Current bar position in milliseconds, or 0 without a seek bar. playTrack sends it as the
     * SEEK_TO target.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Checks the cases in this order. Local files and resources play at once. Live streams and
     * non-cacheable items are left alone. Without the cache service, a toast is shown. Cached
     * items play from the cache. With the STREAM type, the item streams. Otherwise a download
     * starts with a pending intent that plays the item when it finishes. Each play path starts at
     * the seek bar position and stores it as the item's progress.
     */
    private void playTrack(PlayerType type) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service is switched to this playlist first, so the TRACK_INDEX sent below refers to
        // it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        if (item.isLocalFile() || item.isResource()) {
            Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.SEEK_TO", position);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, position);
            }
            setStatusFromState(CacheItem.State.PLAYING);
            startPlaybackService(playIntent);
            return;
        }
        // Only local files and resources got past the check above. Live streams and non-cacheable
        // items end here with no action.
        if (item.isLiveStream() || !item.isCacheable()) {
            return;
        }
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isCached(item.uri)) {
            Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // STREAMING shows only if the service is already streaming this same file. Otherwise a
            // cached play shows PLAYING.
            setStatusFromState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
            startPlaybackService(playIntent);
            return;
        }
        if (type == PlayerType.STREAM) {
            Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.SEEK_TO", position);
            audioCacheService.setProgress(item.uri, position);
            // The reverse case: STREAMING by default, and PLAYING only when the service already
            // plays this file from local storage.
            setStatusFromState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocal() ? CacheItem.State.PLAYING : CacheItem.State.STREAMING);
            startPlaybackService(playIntent);
            return;
        }
        // Download-then-play needs a non-empty uri and available external storage. A failed start
        // or missing storage shows a toast. An item that canDownload refuses, such as one already
        // queued, produces no feedback here.
        if (canDownload(item.uri)) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekProgress());
                    // The pending intent opens the podcast screen for this playlist and track. The
                    // cache service fires it when the download finishes, because the third
                    // startDownload argument is true.
                    PendingIntent playIntent = Podcast_1605821383_cba5ae80c4.pendingPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
                    if (!audioCacheService.startDownload(uri, false, true, playIntent)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes free text to the status line without a state label. It is used for download progress,
     * error messages, buffering and the deleted notice.
     */
    private void setStatusMessage(String msg) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(msg);
        }
    }

    /**
     * The uri of the shown item, or an empty string when there is no playlist or no item at
     * trackIndex. Receivers reject empty uris, so no event matches then.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            setStatusFromState(audioCacheService.getState(uri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service has this playlist and the playlist's
     * current index differs from the shown one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoItem() {
        if (goToCurrentTrackItem != null) {
            boolean showItem = goToCurrentTrackItem.isVisible();
            boolean visible = audioService != null && trackIndex != -1 &&
                    isCurrentPlaylistActive() &&
                    !isShowingCurrentTrack();
            if (showItem != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown item, and rebuilds the menu
     * once at the end if any of them changed. Without the cache service or a playlist, all three
     * are hidden.
     */
    private void updateCacheMenu() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel both need an item that is cacheable and not yet cached. Delete
            // depends only on the file being cached.
            boolean canDownload = item != null && item.isCacheable() && !audioCacheService.isCached(uri);
            boolean state;

            if (downloadItem != null) {
                state = downloadItem.isVisible();
                boolean visible = canDownload && canDownload(uri);
                if (state != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                state = cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING. onPrepareOptionsMenu also shows it
                // while QUEUED.
                boolean visible = canDownload && isDownloading(uri);
                if (state != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                state = deleteItem.isVisible();
                boolean visible = audioCacheService.isCached(getCurrentUri());
                if (state != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    // Stores the given cache state, along with the playback position when known.
    private void saveCacheState(String uri, CacheItem.State state) {
        // Nothing is stored unless the uri, cache service and playlist are all present. With no
        // audio service the position is -1, and only the state is written.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position = audioService != null ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressAndState(uri, position, state);
                return;
            }
            audioCacheService.setState(uri, state);
        }
    }

    /**
     * Handles FileDownloader progress, cancel and error broadcasts for the shown uri. Events for
     * any other uri are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long bytesIn = intent.getLongExtra("com.mivorio.dev455392.app656479.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev455392.app656479.extra.TOTAL_BYTES", 0);
                    // With a known total, this shows an x-of-y status and a byte progress bar. For
                    // example, 5,000,000 of 20,000,000 bytes keeps the bar visible at a quarter,
                    // and the bar hides once the received count reaches the total. A total of 0
                    // means unknown, and only the received size is shown.
                    if (bytesTotal > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, bytesIn, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int bytesVal = FormatUtils.toIntExact(bytesIn);
                        int bytesTarget = FormatUtils.toIntExact(bytesTotal);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(bytesTarget);
                            downloadProgress.setProgress(bytesVal);
                            downloadProgress.setVisibility((bytesVal < bytesTarget) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusMessage(FormatUtils.formatBytes(context, bytesIn,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Refreshes the menu after every progress event, so the download and cancel
                    // items follow the download.
                    updateCacheMenu();
                }
            }
            else if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
            else if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");
                    String message;
                    // A non-empty message from the downloader is wrapped in error_message.
                    // Otherwise the ERROR state label is shown.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    }
                    else {
                        // Make status view use default format for error.
                        setStatusFromState(CacheItem.State.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Most branches act only when the event's uri equals the
     * shown one. LOADED checks the cache file name instead, because a load affects every item.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FILENAME");
                if (filename != null) {
                    // Reacts only to the two files this screen loads: the shared cache file and
                    // this podcast's own file.
                    if (filename.equals(PlaylistAdapter.SHARED_CACHE_FILE) ||
                        filename.equals("Podcast_1605821383_cba5ae80c4_cache.dat")) {
                        updateCacheMenu();
                    }
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateCacheMenu();
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateCacheMenu();
                    setStatusFromState(CacheItem.State.DOWNLOADED);
                    // The DOWNLOADED state is also written back to the cache, together with the
                    // current playback position when an audio service is bound.
                    saveCacheState(uri, CacheItem.State.DOWNLOADED);
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        // The deleted notice stays for 4.5 seconds. Then the status is recomputed,
                        // taking playing or paused from the service first and otherwise the cache
                        // state, and the menu is refreshed.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Go back to normal status text
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusFromState(CacheItem.State.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusFromState(CacheItem.State.PAUSED);
                                    }
                                    else if (audioCacheService != null) {
                                        setStatusFromState(audioCacheService.getState(getCurrentUri()));
                                    }
                                }
                                else if (audioCacheService != null) {
                                    setStatusFromState(audioCacheService.getState(getCurrentUri()));
                                }
                                updateCacheMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1605821383_cba5ae80c4_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusFromState(CacheItem.State.CANCELLED);
                    updateCacheMenu();
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch and STATUS_CHANGE read the uri from the FILE extra, while the other
                // branches read FROM_URI.
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");
                    String message;
                    if (errorMessage != null && errorMessage.length() > 0) {
                        message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    }
                    else {
                        // Make status view use default format for error.
                        setStatusFromState(CacheItem.State.ERROR);
                    }
                    updateCacheMenu();
                }
            }
            else if ("com.mivorio.dev455392.app656479.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATUS");
                    if (statusText != null) {
                        // The extra carries the name of a State constant. valueOf throws
                        // IllegalArgumentException for a name that matches no constant.
                        CacheItem.State status = CacheItem.State.valueOf(statusText);
                        setStatusFromState(status);
                        updateCacheMenu();
                    }
                }
            }
        }
    }

    /**
     * Lazy lookup of the current-time view. The blink tick and stopBlink only act once this has
     * run.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Mirrors the service's playback state into the buttons, blink and status line with the same
     * rules as the STATE_CHANGED handler. It reads the state directly from the service and does
     * not check which track the service is on.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            final boolean playing = audioService.isPlaying();
            setPlaying(playing);

            AudioService.PlaybackState state = audioService.getPlaybackState();
            // Update status text
            if (state == AudioService.PlaybackState.Playing) {
                syncSeekBar();
                stopBlink();
                // While playing, any cache state other than NONE, such as DOWNLOADING or
                // STREAMING, is shown. PLAYING shows only when the cache has no entry.
                setStatusFromState(getStatusOr(getCurrentUri(), CacheItem.State.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusFromState(CacheItem.State.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusFromState(getStatusOr(getCurrentUri(), CacheItem.State.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isCacheable()) {
                            boolean needsBuffering = audioCacheService == null ||
                                    !audioCacheService.isCached(item.uri);
                            // Show buffering while an uncached item is prepared.
                            if (needsBuffering) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the position to zero and the text to 0:00. The total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar and time labels. For the service's current track it uses the live
     * position and duration; otherwise the cache's saved position; otherwise 0. It also installs
     * the drag listener, sets the play/pause buttons, and starts the one-second updater while
     * playing.
     */
    private void syncSeekBar() {
        // Always looks the view up again instead of trusting the cached field, and stores the
        // result.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean onCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentIndex == trackIndex;
            if (audioService.hasTrack() && onCurrentTrack) {
                // The service's duration and position are in milliseconds, like the bar. For
                // example, a duration of 125000 sets the max to 125000 and formats the total time
                // from that value.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                String timeString;
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeString = FormatUtils.formatMillis(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                timeString = duration > 0 ? FormatUtils.formatMillis(duration) : "0:00";
                setTotalTime(timeString);
                // The one-second poll starts only while playing. A paused track keeps the position
                // set here.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int savedPosition = audioCacheService.getProgress(item.uri);

                    String timeString;
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        timeString = FormatUtils.formatMillis(savedPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A drag seeks the service only when the shown track is its current one. For any other
            // track the new position is only saved as the item's progress, and a later play starts
            // there through SEEK_TO. Changes where fromUser is false are ignored, so updates from
            // the poll and from broadcasts do not feed back into seekTo.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentItem = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (isCurrentItem) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and the shown track is its
            // current one.
            setPlaying(audioService.isPlaying() && onCurrentTrack);
        }
    }

    /**
     * Starts the blink of the current time that marks a paused track. BlinkTimer drives the tick
     * runnable declared above.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time visible again after stopping, since the last tick may have left it hidden. It
     * only acts once the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1605821383_cba5ae80c4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
        return true;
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
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles context menu ids 11 to 19 added by onCreateContextMenu. When the cache service is
     * not bound, the download and delete actions fall back to sending an intent to
     * AudioCacheService, so they still work before the binding completes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // AUDIO_DOWNLOAD_AND_PLAY
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        // The pending intent plays this episode once the download finishes. The
                        // unbound path sends the same intent with AUTOPLAY set to true.
                        PendingIntent playIntent = Podcast_1605821383_cba5ae80c4.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // AUDIO_DOWNLOAD
                if (audioCacheService != null) {
                    // A plain download: no pending intent and no autoplay.
                    audioCacheService.download(getCurrentUri(), false);
                    return true;
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // AUDIO_CANCEL_DOWNLOAD
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: // AUDIO_STREAM
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // AUDIO_PLAY
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case 16: // AUDIO_PAUSE
                // Pause is ignored unless the shown track is the one the service has.
                if (isTrackPlaying()) {
                    pauseTrack();
                }
                return true;
            case 17: // AUDIO_STOP
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev455392.app656479.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // AUDIO_REWIND
                // Rewind moves the service to 0 and clears the saved progress of the playlist's
                // current item, which may differ from the shown one. The bar is zeroed only when
                // the shown track is the service's current one.
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioCacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // AUDIO_DELETE
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the views: it inflates the episode controls into the stub, wires the play/pause
     * buttons and buttons area (also for long-press menus), and finds activityIndex. It then loads
     * the ad, sends volume keys to the music stream and applies theme colours. Binding, receivers
     * and the track display wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1605821383_cba5ae80c4_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Searches the activity class array for the podcast list class by comparing the package
        // name plus "." plus each entry with its full name. The matching position becomes
        // activityIndex; for example, a match in the second entry gives 1. With no match it stays
        // -1. The outer loop runs once for the single array id.
        if (activityIndex == -1) {
            final int mainResourceIds[] = {
                    R.array.activity_000_classes
            };
            int resId = 0;
            for (int main : mainResourceIds) {
                if (resId > 0) {
                    break;
                }
                if (main > 0) {
                    resId = main;
                }
                String[] activities = getResources().getStringArray(resId);
                String prefix = getPackageName() + ".";
                boolean found = false;
                int neededIndex = -1;
                int index = 0;
                for (String activity : activities) {
                    if ("com.mivorio.dev455392.app656479.Podcast_1605821383_cba5ae80c4".equals(prefix + activity)) {
                        neededIndex = index;
                        found = true;
                        break;
                    }
                    ++index;
                }
                if (found) {
                    activityIndex = neededIndex;
                    break;
                }
                ++resId;
            }
        }

        // trackIndex is restored from "Track", and onStart shows it once the playlist has been
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyColors(0xFFFFFFFF);
    }

    /**
     * Builds the long-press menu from live state, adding nothing while the cache service or
     * playlist is missing. A cacheable, uncached item gets download, cancel, stream, pause and
     * stop as each applies. Any other item gets play, pause and stop, depending on whether the
     * shown track is playing. Rewind is added when the bar is past 0, and delete when the file is
     * cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isCacheable() && !audioCacheService.isCached(getCurrentUri());
            if (canDownload) {
                if (downloadEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheItem.State state;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = audioCacheService != null &&
                        (state = audioCacheService.getState(uri)) != CacheItem.State.STREAMING &&
                                state != CacheItem.State.DOWNLOADING &&
                                state != CacheItem.State.DOWNLOADED &&
                                state != CacheItem.State.PLAYING &&
                                state != CacheItem.State.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service, isTrackPlaying is false, so the condition short-circuits before
                // audioService is used and Play is always offered.
                if (audioService == null) {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility changes later. When sharing
     * is enabled, share is forced onto the toolbar with its icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent reuses this instance. The playlist is replaced from the playlist manager when
     * it has one, and a TRACK_INDEX extra, when present, is shown. Without the extra, the current
     * episode stays.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        Playlist p = Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist();
        if (p != null) {
            playlist = p;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioCacheService.setProgress(currentAudioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.goto_current_track:
                // Go-to shows the playlist's current index. A toast reports no_current_track when
                // that index is -1, or error_no_playlist when there is no playlist.
                int messageId = R.string.no_current_track;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.share:
                // Builds title (author, subtitle, date) followed by a space and the uri, including
                // each part only when present and formatting the date as an abbreviated date. For
                // example, with only a subtitle and a date, the text is title (subtitle, date)
                // uri. A date that does not parse is left out. Without a playlist, the window
                // title is shared instead.
                String shareText = "";
                String episodeTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String mediaUrl = audioItem.uri;

                        boolean hasAuthor = audioItem.author != null && audioItem.author.length() > 0;
                        boolean hasSubtitle = audioItem.subtitle != null && audioItem.subtitle.length() > 0;
                        boolean hasDate = audioItem.pubDate != null && audioItem.pubDate.length() > 0;
                        if (hasAuthor || hasSubtitle || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += audioItem.author;
                                if (hasSubtitle) {
                                    title += ", " + audioItem.subtitle;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(audioItem.pubDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                title += audioItem.subtitle;
                                if (hasDate) {
                                    Date d = DateParser.parse(audioItem.pubDate);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(audioItem.pubDate);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";

                        shareText = title + mediaUrl;
                    }
                    // With a playlist but no item at trackIndex, shareText stays empty and is
                    // shared in place of the window title.
                    episodeTitle = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes item visibility each time the menu is shown. Go-to shows when the service has
     * this playlist and its current index is neither -1 nor the shown track. Download, cancel
     * (queued or downloading) and delete follow the cache state. All three cache items are hidden
     * when downloads are disabled or the cache service or playlist is missing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            }
            else {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isActive &&
                        currentIndex != -1 &&
                        currentIndex != trackIndex);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isCacheable() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this key back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Each start loads the playlist if needed, shows the saved or requested track, reads the
     * player type preference, binds the playback service, starts and binds the cache service,
     * registers the three receivers and syncs the seek bar. onStop undoes the binding and
     * registration, so these run again on every restart.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1605821383_cba5ae80c4_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            // A trackIndex from saved state or an earlier showTrack is shown ahead of the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is only bound here, not started. startPlaybackService starts it
        // when playback begins. The flag prevents a second bind while the first one is still
        // connecting.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev455392.app656479.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is both started and bound, so it keeps running after this screen
            // unbinds. BIND_IMPORTANT asks the system to treat it as important to this client.
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
            audioCacheService.startMergeLoad("Podcast_1605821383_cba5ae80c4_cache.dat");
        }

        // Each receiver is created and registered only when absent. onStop unregisters and nulls
        // them, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Final sync once the playlist and track are known. The service connections sync again
        // when they arrive.
        syncSeekBar();
    }

    /**
     * Asks AudioCacheService to save its cache while the reference is still set, then unbinds both
     * services and removes the receivers, so no events reach this screen while it is stopped. The
     * cached status and seek bar views are cleared, so they are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusView = null;
        seekBar = null;
    }

    /**
     * Handles AudioService broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev455392.app656479.extra.CURRENT_ITEM");
                // Only type 2 events with an item, and only while a playlist is loaded, update
                // this screen. Anything else, or a state change for another track, resets the bar,
                // buttons and blink.
                if (playerType == 2 && playlist != null && item != null) {
                    boolean onCurrentTrack = playlist.getCurrentIndex() == trackIndex &&
                            item.isSameItem(playlist.getCurrentItem());
                    if (onCurrentTrack) {
                        // valueOf throws IllegalArgumentException for a state name that matches no
                        // constant.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                        final boolean playing = playbackState == AudioService.PlaybackState.Playing;
                        setPlaying(playing);

                        // Update status text
                        if (playbackState == AudioService.PlaybackState.Playing) {
                            syncSeekBar();
                            stopBlink();
                            // The item's cache entry follows playback, as pauseTrack sets PAUSED there.
                            if (audioCacheService != null && audioService != null) {
                                audioCacheService.setState(getCurrentUri(), audioService.isStreaming()
                                        ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
                            }
                            setStatusFromState(getStatusOr(getCurrentUri(), CacheItem.State.PLAYING));
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlink();
                            setStatusFromState(CacheItem.State.PAUSED);
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();
                            // An entry that followed playback turns STOPPED; a download's state stays.
                            CacheItem.State entryState = getStatusOr(getCurrentUri(), CacheItem.State.STOPPED);
                            // When getStatusOr falls back to STOPPED, because there is no entry or
                            // no cache service, this test fails. setState is therefore reached
                            // only with a bound cache service.
                            if (entryState == CacheItem.State.PLAYING || entryState == CacheItem.State.STREAMING
                                    || entryState == CacheItem.State.PAUSED) {
                                audioCacheService.setState(getCurrentUri(), CacheItem.State.STOPPED);
                                entryState = CacheItem.State.STOPPED;
                            }
                            setStatusFromState(entryState);
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem ai = playlist.getItem(trackIndex);
                                if (ai != null) {
                                    if (ai.isCacheable()) {
                                        boolean needsBuffering = audioCacheService == null ||
                                                !audioCacheService.isCached(ai.uri);
                                        // Show buffering while an uncached item is prepared.
                                        if (needsBuffering) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                        }
                        // Only a change to Playing refreshes the go-to item, since the playlist's
                        // current index may have moved.
                        if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                            updateGotoItem();
                        }
                    }
                    // Another track is active.
                    else {
                        resetSeekBar();
                        setPlaying(false);
                        stopBlink();
                    }
                } else {
                    resetSeekBar();
                    setPlaying(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in milliseconds. It moves the bar and is saved as the
                // shown uri's progress, so a later play resumes there.
                String uri = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            }
            else if ("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update on this screen.
            }
            else if ("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", -1);
                // A track change from the service switches the screen to the new index. The same
                // index causes no redraw.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev455392.app656479.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    setStatusFromState(CacheItem.State.ERROR);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // A swatch of 0xFFFFFFFF leaves the control and header backgrounds unchanged. The text
        // colour is applied in any case, and a white text colour makes applyColors use the toolbar
        // theme colour instead.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout media = (LinearLayout)findViewById(R.id.music_controls);
            if (media != null) {
                media.setBackgroundColor(toolbarColor);
            }
            media = (LinearLayout)findViewById(R.id.episode_header);
            if (media != null) {
                media.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        // The base activity calls this for the content layout, which must contain every id looked
        // up above.
        setContentView(R.layout.audio_episode_main);
    }

}
