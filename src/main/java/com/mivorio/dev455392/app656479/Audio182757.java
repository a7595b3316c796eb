/*
 * Runs a screen that lists audio tracks and offers player controls. It binds to AudioService for
 * playback and to AudioCacheService for download state, and it asks Audio182757_PlaylistManager to
 * load, expand and save the playlist. Those services answer through local broadcasts, which the
 * inner receivers turn into UI updates. The playlist is built in onCreate, either directly from
 * resource arrays or through a load request. Later a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast swaps in the manager's playlist and copies it to the bound service. onStart binds both
 * services and registers four receivers, and onStop undoes all of that. Context menu actions,
 * ringtone permission steps and the two track info dialogs share a set of pending fields that
 * carry work across callbacks and across a recreated screen.
 */
package com.mivorio.dev455392.app656479;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is registered with the playlist adapter through these interfaces. onTrackClicked
 * starts playback of a row, and populateContextMenu fills the long-press menu whose choices
 * onContextItemSelected carries out.
 */
public class Audio182757 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCallbacks, PlaylistAdapter.AdapterCallbacks, PlaylistAdapter.AdapterCacheListener {
    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate, so that the
     * track title, refresh state and track info dialog survive a recreated screen.
     */
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TI_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TI_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TI_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TI_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TI_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TI_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * This key stores lastBadStreamUrl, which isNewStreamUrl compares against before a live
     * stream's statistics are fetched.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * The playlist file name is sent to the playlist manager on every load, expand and save
     * request, so all three work on the same saved list.
     */
    private static final String PLAYLIST_FILE = "Audio182757_playlist.json";
    /**
     * Intent extra naming a track index to autoplay. onCreate reads it into pendingTrackIndex, and
     * -1 means none.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String AUTOPLAY_NOTIFICATION_KEY = "fromNotification";
    /**
     * SharedPreferences file for the shuffle and repeat modes. The scroll position and player
     * state go to getPreferences instead, which is a separate file of the activity's own.
     */
    private static final String PREF_NAME = "com.mivorio.dev455392.app656479.AudioActivity";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Ids for showDialog and removeDialog. onCreateDialog builds each dialog and onPrepareDialog
     * fills it or starts its work.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Marks that no ringtone request is waiting. It equals the -1 that pendingRequestCode and
     * pendingPosition start with.
     */
    private static final int NO_REQUEST = -1;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     * Each maps to one RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids. The group id picks the action and the item id carries the playlist
     * index. populateContextMenu adds the track info, ringtone, notification, alarm and share
     * groups, and onContextItemSelected dispatches on every constant here.
     */
    private static final int CAT_RINGTONE = 1;
    private static final int CAT_NOTIFICATION = 2;
    private static final int CAT_ALARM = 3;
    private static final int CAT_SHARE = 4;
    private static final int CAT_TRACK_INFO = 6;
    private static final int CAT_DOWNLOAD_AND_PLAY = 11;
    private static final int CAT_DOWNLOAD = 12;
    private static final int CAT_CANCEL_DOWNLOAD = 13;
    private static final int CAT_PLAY = 14;
    private static final int CAT_PLAY_RESUMABLE = 15;
    private static final int CAT_PAUSE = 16;
    private static final int CAT_STOP = 17;
    private static final int CAT_RESET = 18;
    private static final int CAT_DELETE_CACHED_FILE = 19;
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedConfig;
    /**
     * Non-null only while the options menu exists and keeps its refresh item.
     * startRefreshAnimation treats null as "menu not ready yet".
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist comes from the
     * manager rather than straight from resources.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding through the
     * playlist manager. It decides whether the list is loaded, saved and refreshed through that
     * service.
     */
    private boolean playlistExpandable;
    /**
     * The list shown on screen. The service's instance replaces it in onServiceConnected when both
     * describe the same playlist, and a broadcast replaces it after a load or expand.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Started once the cache service connects, and cancelled in onStop so it does not keep running
     * against a stopped screen.
     */
    private CacheSyncTask syncTask;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag.
     */
    private boolean reloadPending;
    /**
     * The display rotation seen in onCreate. It is -1 until then, or when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Set from the binder on connect and cleared in onDestroy. Almost every control checks it for
     * null first, because the service may not be bound yet.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheCallbackTask;
    private View trackInfoView;
    /**
     * The track info dialog's content lives in these fields rather than only in its views.
     * onSaveInstanceState stores them, onCreate restores them, and updateTrackInfoViews copies
     * them into a newly inflated view.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value is saved across recreation so the
     * fetch can run again, and showTrackInfo clears it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running fetch task. onDestroy and cancelling the progress dialog cancel it.
     */
    CacheTrackInfoTask trackInfoTask;
    /**
     * Compared by isNewStreamUrl. volatile makes a write from any thread visible to later reads on
     * the UI thread.
     */
    volatile String lastBadStreamUrl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Index of this screen in the app's activity list, looked up once in onCreate and used for the
     * share fallback title.
     */
    int activityIndex = -1;
    /**
     * pendingRequestCode and pendingPosition hold a ringtone request while permission dialogs and
     * the settings screen run. They go back to NO_REQUEST when the request ends or is dropped.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read again in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default control tint until applyToolbarTint replaces it with a color from the theme or the
     * toolbar.
     */
    private int tintColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context and options menu entries. This class only reads them, and all start
     * as true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The state the blinker applies next. When false, the next tick hides the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being built, so posted runnables run on the main thread, where
     * views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The track to autoplay once both the service and the playlist are ready. It goes back to -1
     * after it is used, in onServiceConnected or refreshList.
     */
    private int pendingTrackIndex = -1;
    /**
     * Binding callback for AudioService. It brings the screen and the service onto one playlist
     * and then carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference, so get() can return null, and the
            // code below checks audioService before each use.
            Audio182757.this.audioService = (AudioService) ((WeakBinder) service).reference.get();
            Audio182757.this.serviceBound = true;
            // Runs before the playlist checks, so the seek bar and labels show the state the
            // service had at the moment of connecting.
            Audio182757.this.updateSeekBar();
            if (Audio182757.this.audioService != null && Audio182757.this.isPlayingCurrentPlaylist() && Audio182757.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio182757.this.startBlinking();
            }
            if (Audio182757.this.playlist != null && Audio182757.this.audioService != null) {
                Playlist servicePlaylist = Audio182757.this.audioService.getPlaylist();
                // A service without tracks takes this screen's list and does not autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio182757.this.audioService.setPlaylist(Audio182757.this.playlist);
                    Audio182757.this.audioService.startIndex = 0;
                    Audio182757.this.audioService.setPendingAutoplay(false);
                } else if (Audio182757.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio182757.this.playlist = servicePlaylist;
                    Audio182757.this.audioService.startIndex = 0;
                    Audio182757.this.audioService.setPendingAutoplay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio182757.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An autoplay index from the launching intent takes priority over reloadPending.
                // Either path plays at most one track per connection.
                if (Audio182757.this.pendingTrackIndex >= 0) {
                    Audio182757.this.playTrack(Audio182757.this.pendingTrackIndex);
                    Audio182757.this.pendingTrackIndex = -1;
                    Audio182757.this.reloadPending = false;
                } else if (Audio182757.this.reloadPending) {
                    Audio182757.this.playTrack(0);
                    Audio182757.this.reloadPending = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            Audio182757.this.updateShuffleIndicator(Audio182757.this.getShuffleMode());
            Audio182757.this.updateRepeatIndicator(Audio182757.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            Audio182757.this.serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. It loads the cache entries and then starts
     * CacheSyncTask to bring them in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service arrives through the same reference-holding binder as the audio
            // service.
            Audio182757.this.cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            Audio182757.this.cacheBound = true;
            // The shared cache file is loaded first, and then this screen's own cache file is
            // merged into it.
            Audio182757.this.cacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
            Audio182757.this.cacheService.startMergeLoad("Audio182757_cache.dat");
            // The cache entries are then brought in line with the playlist and the player.
            Audio182757.this.syncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services in doInBackground, so this
            // reference must be set before execute.
            Audio182757.this.syncTask.activity = Audio182757.this;
            Audio182757.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio182757.this.cacheBound = false;
            Audio182757.this.cacheCallbackTask = null;
        }
    };
    // Toggles the current time label so it blinks while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility, so two ticks make one full blink. The label
            // is only touched once it has been looked up.
            if (Audio182757.this.currentTimeView != null) {
                if (Audio182757.this.blinkVisible) {
                    Audio182757.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio182757.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio182757.this.blinkVisible = !Audio182757.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current time label along. It posts itself again every 1000 ms
     * while the service is playing and stops after the first run in which it is not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio182757.this.audioService != null) {
                if (Audio182757.this.seekBar != null) {
                    final int position = Audio182757.this.audioService.getPosition();
                    // A position of -1 means no position is known. The label then shows "0:00",
                    // and ProgressBar clamps the -1 progress to its minimum.
                    if (position != -1) {
                        Audio182757.this.seekBar.setProgress(position);
                        Audio182757.this.setCurrentTime(FormatUtils.formatMillis(position));
                    } else {
                        Audio182757.this.seekBar.setProgress(position);
                        Audio182757.this.setCurrentTime("0:00");
                    }
                    // No repost happens once playback has stopped or paused, so only a call to
                    // updateSeekBar starts the loop again.
                    if (Audio182757.this.audioService.isPlaying()) {
                        Audio182757.this.seekBar.postDelayed(Audio182757.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The check goes to the shared static parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio182757_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity classes that count as parents of this screen, taken from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * For example, title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)".
     * Without the artist it gives "Song (B, 1999)", and with only a year "Song (1999)". A
     * shareable item has a space and its url appended, and an empty title falls back to the url.
     * A text found goes through the listening_to string; none gives "", so the caller can fall
     * back.
     */
    private String describeNowPlaying(AudioItem item) {
        // Starts as "", so both a null item and one with no title and no url give an empty result.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of artist, album or year, the title is used as it is, with no
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For example, a shareable item titled "Song (A)" with url "u" gives "Song (A) u".
                // A non-shareable item gives just the title.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The format is applied only to a non-empty text, so an empty result stays "" for the
        // callers' fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Takes a ringtone, notification or alarm request through the storage permission check. If the
     * permission is already granted, the request runs at once; otherwise the system prompt answers
     * in onRequestPermissionsResult with the same request code.
     */
    private void handleStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // The request is stored before the check, so the dialog listeners and the permission
        // result can still find the position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, an explanation dialog comes first, and only its OK
            // button goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share one listener, so the which argument is what tells
                        // them apart. Anything but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = NO_REQUEST;
                                pendingPosition = NO_REQUEST;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the request code stored on entry,
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio182757.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = NO_REQUEST;
                                pendingPosition = NO_REQUEST;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or by touching outside drops the request,
                        // just as Cancel does.
                        pendingRequestCode = NO_REQUEST;
                        pendingPosition = NO_REQUEST;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so each request code maps straight to its
            // RingtoneManager type. An unknown code does nothing.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has been carried out, so the pending values go back to NO_REQUEST.
            pendingRequestCode = NO_REQUEST;
            pendingPosition = NO_REQUEST;
        }
    }

    /**
     * Both buttons get the same click listener, and the cancel listener covers every other way of
     * dismissing the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio182757.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.LOAD", null, Audio182757.this, Audio182757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager is given the largest age a saved list may have. onCreate passes a day, or 0
        // while track info is open or being fetched.
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Background pass that brings cache entries in line with the keep-downloads setting, the file
     * on disk and the player's current state. doInBackground returns a Boolean that says whether
     * anything changed, and onPostExecute then refreshes the list rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio182757 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            // Without both a playlist and a cache service nothing is checked, and false is
            // returned.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            } else {
                // Both settings are read once per run, so a setting changed during the pass takes
                // effect on the next one.
                final boolean keepFiles = CacheSettings.isKeepDownloadsEnabled();
                final boolean downloadNext = CacheSettings.isAutoDownloadEnabled();
                // With the audio service bound, the pass also updates playing, streaming and
                // paused states. Without it, only the kept and downloaded flags are brought in
                // line.
                if (activity.audioService != null) {
                    // For any other playlist the current item is AudioItem.empty(), and every use
                    // of currentItem below is also guarded by currentPlaylist.
                    final boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation on each item, so cancelling in onStop ends
                    // the pass early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameItem(current);
                            // Only URLs that already have a cache entry get their kept or
                            // downloaded flags changed here.
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A downloaded entry that is not yet kept becomes kept when the
                                // keep setting is on and its file exists on disk. Otherwise it
                                // drops back to NONE. For example, with keep off, DOWNLOADED
                                // becomes NONE.
                                if (!cacheItem.kept) {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            activity.cacheService.setKept(url, true);
                                        } else {
                                            activity.cacheService.setState(url, CacheItem.State.NONE);
                                        }
                                        anyChanges = true;
                                    }
                                } else if (!(keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    // A kept entry is released when the keep setting is off or its
                                    // file name is empty or the file is gone.
                                    activity.cacheService.setKept(url, false);
                                    anyChanges = true;
                                }
                                // A queued entry is downloaded when automatic downloading is on,
                                // but only for a cacheable item that is not a live stream.
                                CacheItem.State state = cacheItem.state;
                                if (downloadNext && state == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    // Any entry still marked playing or streaming that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if (!currentPlaylist || !currentItem) {
                                        activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current item gets its state from the service whether or not it
                            // had a cache entry. Every playing or paused run counts as a change,
                            // so the rows are refreshed.
                            if (currentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    anyChanges = true;
                                    // A streaming source is marked STREAMING, and anything else
                                    // that plays is marked PLAYING.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    anyChanges = true;
                                    activity.cacheService.setState(url, CacheItem.State.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the kept and downloaded flags are checked, with the
                    // same file test as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Here the kept flag is checked first, so a kept entry is never
                                // reset to NONE in this loop.
                                if (cacheItem.kept) {
                                    if (!(keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.cacheService.setKept(url, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (keepFiles && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setKept(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean for onPostExecute, which casts it back.
            return anyChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, where touching the adapter is allowed.
            boolean anyChanges = (Boolean) result;
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives a finished fetch, with liveInfo null or ListenerStats.empty() when there are no
     * live statistics. It clears the fetch state, then posts the work to the handler so the dialog
     * fields are filled and DIALOG_TRACK_INFO is shown from the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats liveInfo) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The "getting info" progress dialog is removed before the result dialog
                    // appears.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description;
                    // ListenerStats.empty() is compared by reference. Both it and null mean no
                    // live statistics.
                    if (liveInfo == null || liveInfo == ListenerStats.empty()) {
                        trackInfoTitle = audioItem.title;
                        description = "";
                    } else {
                        // The platform line separator joins the parts of the title and the
                        // statistics.
                        String nl = System.getProperty("line.separator");
                        // The stream's song title goes under the item title after a blank line.
                        // For example, "Radio" and "Song" become "Radio", an empty line, then
                        // "Song".
                        if (liveInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + liveInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines are built: online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate. A nonzero online value
                        // picks the online text.
                        description = getString(liveInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, liveInfo.currentListeners, liveInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, liveInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, liveInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, liveInfo.bitrate);
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are set empty, so updateTrackInfoViews hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog opens at the top of its scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Clears the finished fetch, as showTrackInfo does, and starts a fresh dialog at the top.
     */
    void prepareTrackInfo() {
        trackInfoTask = null;
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }

    // Keeps the service's playlist and current track in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a new list exists.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist skips the matching below and simply receives the new
            // list.
            if (servicePlaylist != null) {
                Playlist.isDebug();
                // If the service still holds this screen's list, only its playback state is
                // copied. If it holds some other list, the new list is adopted only when it
                // describes the same playlist; otherwise the method returns and the service is
                // left alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first by identity and then by URI. For example, a track moved from index 3
                    // to 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1 also leads to the lookup by item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that fails, giving -1, leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so saveListPosition stores what
                // is actually playing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service always ends up with the new list, with its start index reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int playlistIndex) {
        // Nothing is added for an index outside the playlist, so the menu has no action items for
        // it.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem selectedItem = playlist.getItem(playlistIndex);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                // The item id carries the playlist index back to onContextItemSelected, and the
                // group id names the action.
                contextMenu.add(CAT_TRACK_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a telephony radio. Notification, alarm and share depend
            // only on their switches.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CAT_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CAT_NOTIFICATION, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CAT_ALARM, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CAT_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this screen's playlist. Exactly one of the
        // two buttons is visible after each call.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on uses the full tint color, and sequential keeps the dimmer indicator color.
        int filterColor = indicatorColor;
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // The SHUFFLE case changes only the color filter and leaves the drawable as it is.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    filterColor = tintColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The screen's list is reshuffled each time shuffle is chosen. Choosing sequential
            // only changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode, since it is the one that decides the next track.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is not shuffled again when hasSameOrder reports that it already
            // has the screen list's order. That is the case when both are one object, as after
            // onServiceConnected adopts the service's instance.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored so that getShuffleMode returns it on the next start.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF keeps the dimmer indicator color, while ONE_TRACK and ALL_TRACKS end with the full
        // tint. ONE_TRACK also switches to its own icon.
        int filterColor = indicatorColor;
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // Each named case falls through to the shared color filter call after the switch.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(Audio182757.this, R.attr.colorPrimary));
                    filterColor = tintColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service takes the mode directly. The screen's list keeps a copy, and the preference
        // stores it for later starts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The mode is stored under PREF_REPEAT_MODE, where loadRepeatPref reads it back.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Setting a ringtone needs external storage mounted for writing, and setRingtone checks
        // this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void applyToolbarTint(int tint) {
        // -1 means no explicit tint, so the text color of the toolbar theme is used. If the theme
        // attribute is missing, tintColor keeps its old value.
        if (tint == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            tintColor = tint;
        }
        // The indicators start with the tint color and then take the theme's secondary color when
        // the toolbar theme exists.
        indicatorColor = tintColor;
        // The dimmer indicator color is what updateShuffleIndicator and updateRepeatIndicator
        // later use for modes that are off.
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), tintColor);
        }
        ImageView view;
        // Each control that exists in the layout gets the tint. Missing views are skipped.
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    private void showToast(String s) {
        // Null or empty messages are ignored.
        if (s != null && s.length() > 0) {
            // A single Toast is reused, so a new message replaces the one on screen instead of
            // queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The request is kept while the user visits the system settings screen, and
        // onActivityResult picks it up again.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // The ringtone actions need two permissions. This dialog covers writing system settings,
        // and handleStoragePermission covers storage afterwards.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = NO_REQUEST;
                        pendingPosition = NO_REQUEST;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system screen opens for this app's package, and its result returns
                        // under REQUEST_WRITE_SETTINGS.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev455392.app656479"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = NO_REQUEST;
                        pendingPosition = NO_REQUEST;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = NO_REQUEST;
                pendingPosition = NO_REQUEST;
            }
        });
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached, and onStop does not clear this cache.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // The checks run in order: mounted storage, a playlist, an item at the position, not a
        // live stream, and telephony when a ringtone is asked for. The first check that fails
        // shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream is refused with a message that names the sound type.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type. It reports back through the
                        // SetRingtoneReceiver actions.
                        Intent intent = new Intent(Audio182757.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // Uses startService, so the request runs even if this screen goes away.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        // The label is looked up once and then cached. The blinker and the progress updater depend
        // on this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int position) {
        // The screen's cursor moves even when no item is found, so the row highlight can change
        // without playback.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read through the adapter, so a row missing from the adapter sends nothing to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without a bound service nothing plays. A later connection plays only pendingTrackIndex
        // or reloadPending, not this position.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingAutoplay(false);
            // The service is given this screen's playlist and told which index to play.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar look the title up again and
            // refresh it from the service's now playing text.
            trackTitleView = null;
            // If the screen is not yet bound, it binds with the play intent, and
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // setRingtone is called only with the three RingtoneManager types, so the exception would
        // need a new caller with another type.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is the title saved across recreation and compared against the no_track text
        // by the receivers.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to build the playlist from the resource arrays and save it.
        // The PLAYLIST_EXPANDED broadcast delivers the result and stops the animation started
        // here.
        Intent intent = new Intent("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio182757_PlaylistManager.class);
        // The expander gets only name, modes and owner; fromResources is not called, so the tracks
        // come from the resource ids put on the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio182757/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager is given this playlist before the intent starts, so the expanding service
        // can read it.
        Audio182757_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives the four parallel resource arrays that describe the tracks: files,
        // titles, descriptions and types.
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio182757_track_files);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio182757_track_titles);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio182757_track_descriptions);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio182757_track_types);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving after expanding means the next start can load the file instead of expanding
        // again.
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation waits until the menu exists if it is not there yet.
        startRefreshAnimation();
    }

    private void refreshList() {
        // Only runs after onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, and later calls only swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio182757);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The last saved scroll position is restored whenever the list content changes.
        restoreListPosition();
        // Autoplay waits for both a playlist and a bound service. Otherwise the pending values
        // stay until the service connects.
        if (playlist != null && audioService != null) {
            // A pending autoplay index is handled first and then dropped, even if playback did not
            // start.
            if (pendingTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java's && binds tighter than ||, so this reads: stopped, OR (paused AND on a
                // different list).
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    // Playback starts only when the service is stopped, or is paused on a
                    // different list. For example, an autoplay index arriving while the service
                    // plays any list is dropped without interrupting it.
                    playTrack(pendingTrackIndex);
                }
                // The index is cleared whether or not a track was started, so it is used at most
                // once.
                pendingTrackIndex = -1;
            } else {
                // With neither autoplay nor reload pending, there is nothing more to do.
                if (!reloadPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // The reload request ends here, after it has been carried out or skipped.
            reloadPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Private to this app, and shared with loadShufflePref and loadRepeatPref.
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref returns null only when getPrefs does, because a missing key yields the
        // OFF default. The playlist and service fallbacks below apply only in that case.
        Playlist.RepeatMode mode = loadRepeatPref();
        // The fallbacks go in order: the screen's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences pref = getPrefs();
        // A missing key yields OFF. valueOf throws IllegalArgumentException when the stored string
        // is not the name of a current RepeatMode constant.
        return pref != null ? Playlist.RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences pref = getPrefs();
        // Same rule as loadRepeatPref. SEQUENTIAL is the default, and renaming a ShuffleMode constant
        // makes valueOf throw on stored values.
        return pref != null ? Playlist.ShuffleMode.valueOf(pref.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListPosition() {
        // The activity's own preferences file, separate from PREF_NAME.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // With no saved index the list starts at the top, position 0.
            int index = pref.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. It is -1 when no row is fully visible, and
            // that case becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Storing 0 keeps restoreListPosition from scrolling to -1.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    // The playlist's player state and current index are stored with the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString(PREF_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the bound service's list describes the same playlist as the screen's
        // list. Controls and broadcasts act on the player only in that case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the app cannot be refused permission to write system settings, so no check
        // is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(Audio182757.this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE hides the
        // ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without the menu, the animation is only remembered, and onCreateOptionsMenu starts it
        // later.
        progressWhenReady = refreshMenuItem == null;
        if (!progressWhenReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh item ends the animation, and clearing the flag keeps
        // onCreateOptionsMenu from starting it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar works only while the service plays this screen's playlist. Otherwise it is
            // disabled and reset below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Progress is in milliseconds, so the maximum is the track's duration.
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service when no title view has been found yet, no
                    // status text exists, or the placeholder no_track text is showing.
                    if ((trackTitleView == null || statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String time;
                    // A position of -1 shows as 0 and "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = FormatUtils.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // An unknown duration, -1, shows as "0:00".
                    setTotalTime(duration != -1 ? FormatUtils.formatMillis(duration) : "0:00");
                    // Progress updates start only while playing. Each call posts another
                    // progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service with no track leaves the bar at 0 and the labels as they were.
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set from code, or from position
                        // broadcasts, does not.
                        if (fromUser && Audio182757.this.audioService != null) {
                            // The seek goes to the service only for this screen's playlist, but
                            // the time label follows the drag either way.
                            if (Audio182757.this.isPlayingCurrentPlaylist()) {
                                Audio182757.this.audioService.seekTo(progress);
                            }
                            Audio182757.this.setCurrentTime(FormatUtils.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this screen's playlist: the controls reset to "no track", blinking stops and
                // the rows are redrawn without a playing item.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate, before onStart first calls this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // Asks the playlist manager to write the screen's current list to PLAYLIST_FILE.
        Intent intent = new Intent("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.action.SAVE", null, Audio182757.this, Audio182757_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager reads the list from its static holder, so it is set before the service
        // starts.
        Audio182757_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        // The blinker runs the toggle runnable defined above until stopBlinking.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Without the time label there is nothing to restore, so the blinker is left alone.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The label is made visible again, so blinking never leaves it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen's result is handled here. The system screen's resultCode
        // is not used, and canWriteSettings is checked again instead.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Once settings may be written, the ringtone request goes on to the storage permission
            // step.
            if (canWriteSettings()) {
                // Both pending values must still be set, because a request that was dropped
                // meanwhile is not carried out.
                if (pendingRequestCode != NO_REQUEST && pendingPosition != NO_REQUEST) {
                    handleStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                // Permission still missing: the request ends.
                pendingRequestCode = NO_REQUEST;
                pendingPosition = NO_REQUEST;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in onStart is registered through this manager, so only this app's local
        // broadcasts reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio182757_activity_title);
        // The music controls are inflated from a stub. If inflation gives no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // Inflation replaces the stub in the hierarchy, so findViewById then finds the
            // controls' buttons.
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and given this activity as its click listener, and onClick
        // switches on its id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is required from here on. refreshList, updateSeekBar and the receivers use
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is looked up once and kept.
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }
        boolean trackInfoPending;
        // A recreated screen brings back the track info state, the status text and the refresh
        // flags saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_SHOWING);
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A saved fetch item means the info was still being fetched, so it counts as pending
            // track info too.
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TI_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TI_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TI_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TI_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TI_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TI_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TI_SCROLLY, 0);
            // The saved status text goes back into the title view, so the screen shows it before
            // the service reconnects.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these flags lets the menu resume a refresh animation and keep the refresh
            // item.
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AUTOPLAY_TRACK_KEY names a track to start once the service connects or the list is
            // ready. -1 means none. A screen made again (as after a rotation) does not read it
            // again.
            pendingTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(AUTOPLAY_NOTIFICATION_KEY, false);
        }
        // No reload is asked for at start.
        reloadPending = false;
        // If the manager is not already loading, the playlist is either loaded from the saved file
        // or built here from resources. If a load is already running from before recreation, its
        // broadcast will deliver the list.
        if (!Audio182757_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the playlist manager, and the refresh item is then
            // shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio182757_track_types, R.array.Audio182757_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved list may be up to a day old. While the track info dialog is
                // open, or its data is still being fetched, a max age of 0 is passed instead.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Otherwise the list is built on the spot from the four resource arrays, with the
                // stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio182757/playlist_1";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio182757_track_files, R.array.Audio182757_track_titles, R.array.Audio182757_track_descriptions, R.array.Audio182757_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                // A list built here is shown right away, with no broadcast round trip.
                playlist = tracksExpander.build();
                // refreshList also handles a pending autoplay if the service is already bound.
                refreshList();
            }
        } else {
            // When a load is already running, a fresh start still works out whether the list is
            // expandable. A recreated screen keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio182757_track_types, R.array.Audio182757_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expand in progress restarts the refresh animation, which PLAYLIST_EXPANDED stops.
            if (Audio182757_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Places an ad into the content ad layout.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            // Records the rotation at creation. It stays -1 when no display is available.
            displayRotation = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme. onToolbarSwatchReady may apply other colors
        // later.
        applyToolbarTint(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown as a toolbar action with its own icon, or removed when sharing
        // is turned off.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for manager-backed lists. Keeping its reference lets the
        // animation start and stop.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed starts now.
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the item, startRefreshAnimation only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu has already been inflated here, so the superclass's three-argument form is
        // used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so that it does not report back to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        // Dropping the service reference keeps later callbacks from using it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // These dialogs are managed by the Activity and created once per id, until removeDialog
        // discards them. Their content is set each time in onPrepareDialog.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no fetch task, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // The dialog is removed and not just dismissed, so the next showDialog
                            // creates it again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field, so updateTrackInfoViews and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Closing the dialog with back or an outside touch also marks it
                                // as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Writes the trackInfo* fields into the views of the track info dialog (dialog 2).
     */
    void updateTrackInfoViews() {
        // Nothing is filled in unless the dialog is meant to be showing and its view has been
        // inflated.
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            // An empty or null title shows the track_has_no_title text instead.
            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each of the five sections is shown only when its field is non-empty, and its heading,
        // divider line and text are shown or hidden together. The same pattern repeats for album,
        // year, live statistics and description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
            }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
            }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
            }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);
                // The saved scroll position is reapplied only when there is a description, which
                // is the long, scrolling part.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posting delays the scroll until after layout, when the scroll view knows its
                    // content height.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio182757.this.trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the track info dialog's view, once it has been inflated.
     */
    void showTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The result dialog only copies the fields into its views. The progress dialog starts the
        // actual fetch.
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the fetch cannot start, and TrackErrorRunnable is posted
            // instead.
            final AudioItem itemToGet = pendingInfoItem;
            if (itemToGet != null) {
                // The item picks one of three fetches: live streams get listener statistics,
                // assets are read from the APK, and other URLs are fetched remotely.
                if (itemToGet.streamType.isLive()) {
                    // A live URL equal to lastBadStreamUrl skips the network fetch, and the dialog is
                    // shown with unknown statistics.
                    if (isNewStreamUrl(itemToGet.uri)) {
                        pendingInfoItem = itemToGet;
                        // The callback holds this screen and the item, so the fetch result can
                        // reach showTrackInfo.
                        TrackLoadCallback callback = new TrackLoadCallback(this, itemToGet);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        // The stream URL is the task's only parameter.
                        task.execute(new String[]{itemToGet.uri});
                    } else {
                        // A URL already known to be bad skips the network and shows the dialog
                        // with no statistics.
                        showTrackInfo(itemToGet, ListenerStats.empty());
                    }
                } else {
                    // Non-live items get their tag data from the asset or remote task through
                    // TrackInfoCallbackImpl.
                    pendingInfoItem = itemToGet;
                    TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, itemToGet);
                    // Assets are read through a file descriptor, which is opened here on the UI
                    // thread and handed to the task.
                    if (itemToGet.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // The fetch starts from the item's own uri.
                            String filename = itemToGet.uri;
                            // Asset items are opened relative to the playlist folder. For example,
                            // folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder uses the url as it is, as does a dialog restored on a new
                            // screen before its playlist.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws an IOException if the asset cannot be opened. The
                            // catch below clears the fetch and posts a fallback.
                            AssetFileDescriptor descriptor = getAssets().openFd(filename);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // The fallback runnable gets the item, so the user still sees a
                            // result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackFallbackRunnable(this, itemToGet));
                            }
                        }
                    } else {
                        // Any other non-live item is fetched from its URL.
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{itemToGet.uri});
                    }
                }
            } else if (handler != null) {
                // Posting lets the dialog finish being prepared before the error is reported.
                handler.post(new TrackErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio item matching the current shuffle mode is checked. SEQUENTIAL maps to off, and
        // every other mode to on.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu sub = shuffleModeMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The submenu is looked up again on each preparation, so the check follows the
                // latest stored mode.
                shuffleModeMenu = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu sub = repeatModeMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode not listed checks the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatModeMenu = sub.findItem(id);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist index and the group id carries the action, as set up in
        // populateContextMenu. An id of -1 is handed to the superclass untouched.
        int index = menuItem.getItemId();
        // Items with no id are passed on to the superclass.
        if (index != -1) {
            // Each group carries out one action on the row at index. A group this screen does not
            // know falls to the superclass.
            switch (menuItem.getGroupId()) {
                case CAT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // A download runs through the bound cache service when there is one. Otherwise the
                // service is started with an intent, so the request is not lost while it is
                // unbound.
                case CAT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.streamType.isLive()) {
                            // Live streams and items that are not cacheable are never downloaded.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(item.uri, false);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service, so without one the choice does nothing.
                case CAT_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Deleting works bound or unbound, like downloading.
                case CAT_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;
                }
                // The play request is wrapped in a PendingIntent so the cache service can fire it
                // once the download finishes.
                case CAT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.streamType.isLive()) {
                            // A fresh request code keeps this PendingIntent from matching, and so
                            // replacing, one made for another track.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            // The play intent names the track index, the playlist id and the
                            // manager prefix, so the service can find the list without this
                            // screen.
                            Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager prefix tells the audio service which playlist manager
                            // owns this list.
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_MANAGER_PREFIX", Audio182757_PlaylistManager.getIntentPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TITLE", title);
                            }
                            // The load request is carried along too, so the list can be reloaded
                            // from PLAYLIST_FILE when the play intent fires.
                            Intent loadIntent = Audio182757_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            // This request code comes from a second call to RequestCodes.next, so
                            // it is separate from the play PendingIntent's code.
                            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            // Flags 0: an existing PendingIntent with the same code and an equal
                            // intent is returned instead of a new one.
                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pending != null) {
                                // The bound cache service takes the PendingIntent directly. When
                                // unbound, it travels as an extra on the start intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Both play variants go through playTrack, which also hands the service this
                // playlist.
                case CAT_PLAY:
                case CAT_PLAY_RESUMABLE:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Stop and pause act only when the row is the current track of the list the
                // service is playing.
                case CAT_STOP:
                    // startIndex and pending autoplay are reset before the stop is sent.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio182757.this, audioService.getClass()));
                    }
                    break;
                case CAT_PAUSE:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setPendingAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio182757.this, audioService.getClass()));
                    }
                    break;
                // Reset rewinds the service if the row is playing, and clears the stored progress
                // for the row's key in either case.
                case CAT_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the player seeks to 0 and the stored progress is
                        // cleared too.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setPendingAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Another row only has its stored progress cleared, which needs the
                            // cache service.
                            cacheService.setProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Shares text about the chosen row, built by describeNowPlaying.
                case CAT_SHARE: {
                    Intent shareIntent = null;
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = describeNowPlaying(shareItem);
                                // An item with neither title nor url falls back to "listening to"
                                // with this screen's title.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio182757.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio182757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Each sound type checks write-settings permission first and then storage
                // permission, through the same pending request fields.
                case CAT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // With write permission already held, only the storage step remains.
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CAT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case CAT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                        }
                    }
                    break;
                // Unknown groups return the superclass's answer instead of true.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        // An item with no id is not handled here.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode playMode;

        // handled stays false for cases that did not act, so the superclass gets the item in the
        // return statement.
        switch (item.getItemId()) {
            // The scroll position is saved first, so refreshList can restore it after the expanded
            // list arrives.
            case R.id.refresh:
                // Refresh playlist
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The service's now playing text is preferred, then the screen's current item, then
            // this screen's title.
            case R.id.share:
                // Share current track
                String title = "";
                // The placeholder no_track text is not shared. A shareable item's URL is appended
                // after a space; for example "Song" and url "u" give "listening to Song u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URL is added even when no title was found, giving just the URL.
                    if (audioItem != null && audioItem.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the screen's current item is described, if the
                    // playlist has one.
                    title = describeNowPlaying(playlist.getCurrentItem());
                }
                // Nothing found in either source: the screen's own title is shared.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass's result is returned.
            case R.id.shuffle_mode_on:
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playMode, null);
                break;
            case R.id.shuffle_mode_off:
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playMode, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes need a playlist. Without one the item is passed to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio182757.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stop goes through the service's own stop action, and needs a bound service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio182757.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // An item counts as handled here, or else whatever the superclass returns.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on each pause, so a later restore returns to it.
        super.onPause();
        saveListPosition();
        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        retainedConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each ringtone code sets its sound for pendingPosition if the permission was granted.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whether or not the permission was granted.
        pendingRequestCode = NO_REQUEST;
        pendingPosition = NO_REQUEST;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed lists are refreshed on return to this screen.
        if (playlistExpandable) {
            AdManager.refreshAds();
            // An expanded list is expanded again, and a saved one is reloaded if it is less than a
            // day old. Other statuses do nothing.
            PlaylistStatus status = Audio182757_PlaylistManager.readStatus(this);
            // EXPANDED also restarts the refresh animation through expandPlaylist.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // A saved list older than a day is not loaded, and the manager answers with
                // PLAYLIST_NOT_LOADED, which starts an expand.
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds its retained object.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch that is still running is saved so it can restart after recreation.
        if (pendingInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadStreamUrl);
        outState.putBoolean(BUNDLE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // field keeps its last value and is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The field is updated too, so the next updateTrackInfoViews on this screen uses
                // the same offset.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(BUNDLE_TI_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TI_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TI_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TI_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TI_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TI_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TI_DESCRIPTION, trackInfoDescription);
        // Refresh state and the title text complete the saved state that onCreate reads back.
        outState.putBoolean(BUNDLE_START_PROGRESS, progressWhenReady);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start, so a preference changed elsewhere takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound only once per start. serviceBinding guards the time until
        // onServiceConnected runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then
            // reconciles the playlists.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound each start unless it is already bound. Its connection starts
        // CacheSyncTask.
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so there is one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev455392.app656479.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Load, expand, save and error broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The cache service's broadcasts reach AudioCacheServiceReceiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Until the service connects this shows the reset "no track" state, and onServiceConnected
        // updates it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A paused track's blink stops with the screen; the service connection starts it again.
        stopBlinking();
        // The list is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio182757_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The sync pass is cancelled so that it stops touching the cache service after unbinding.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A binding still waiting for its connection is undone too, and serviceBinding is reset
        // along with it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is released too. Its flag is cleared here, since
        // onServiceDisconnected is not called for an unbind.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, which also makes
        // updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;
        // The refresh item is collapsed, so no animation stays on while the screen is stopped.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands the service this list and its current index, or index 0 when there is no
            // list.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // startIndex is reset before the play intent, as in playTrack.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index comes from the screen's list, so a track chosen with prev
                    // or next while stopped is the one that plays.
                    playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio182757.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio182757.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the screen's cursor moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio182757.this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves the highlighted track without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio182757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next works like prev, with the manual advance mode.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio182757.this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the user asked for the next track.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio182757.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                Playlist.ShuffleMode mode = getShuffleMode();
                String message;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For
                // example, two taps from OFF reach ALL_TRACKS.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no toolbar color was found, so the controls keep their background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls area takes the toolbar's background color.
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (topLayout != null) {
                topLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A bodyTextColor of -1 makes applyToolbarTint fall back to the theme's colors.
        applyToolbarTint(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives AudioService's state, position, now playing text, track and error broadcasts and
     * keeps the controls in step. It acts only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about some other playlist leave this screen untouched.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On stop the bar and time reset, blinking ends and the title is cleared
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // For example, "Song" becomes "", while the no_track text stays as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button early, since playback is about to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused leaves the position and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows, since they show the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            } else if ("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A stopped service while a title is shown clears
                // the title instead.
                String title = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        ((statusText != null) && !statusText.equals(getString(R.string.no_track)))) {
                    // Reaching here means the service is stopped and a real title is showing, so
                    // the new text is replaced by "".
                    title = "";
                }
                // setTrackTitle also updates statusText, which the next broadcast compares.
                setTrackTitle(title);
            } else if (!"com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app656479.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title. A missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for every AudioCacheService broadcast in onStart, but it takes no action on any
     * of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the ringtone result and error broadcasts, but shows nothing for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read and compared, but neither outcome changes the screen.
            String action = intent.getAction();
            if (!"com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app656479.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the screen's list, a
     * missing saved list starts an expand, and expand errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is worked out before playlist is replaced, so isSamePlaylist compares the
                // service's list with the list this screen showed before the load. Moving this
                // below the assignment would compare against the newly loaded list instead.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes win over the ones in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the result in its static holder before it broadcasts.
                Playlist loadedPlaylist = Audio182757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is redrawn, so rows and service refer
                    // to the same current index.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list, with the current modes and index, is written back to the
                    // file.
                    savePlaylist();
                    // If the service had no list, or had this screen's previous list, it takes the
                    // loaded one.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The controls are refreshed for the new list, and blinking resumes if that
                    // list is paused.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with a load, playNow is decided against the list shown before this result.
                boolean playNow = (audioService != null) && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio182757_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The expand request already asked the manager to save, so no savePlaylist
                    // call is made here.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when no list came back.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app656479.Audio182757.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Saved broadcasts do nothing. Errors carry a PlaylistStatus name.
                String status = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
