/*
 * Runs a playlist screen for audio tracks: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService, and tracks downloads through a bound AudioCacheService. The
 * services are bound in onStart and released in onStop. Four local broadcast receivers, registered
 * in the same window, carry playback state, playlist loading results, cache changes and ringtone
 * results back to the screen. Playlists are either built here from resource arrays or loaded and
 * expanded by Audio182942_PlaylistManager, which hands the result back through its static shared
 * playlist slot. Shuffle and repeat choices persist in a named preferences file, while the list
 * scroll position persists in the activity's own preferences. Context menu actions set ringtones
 * through a write-settings then storage permission chain, share tracks, start downloads and show a
 * track info dialog filled by background tasks.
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
 * Acts as its own click listener for the music controls and as the PlaylistAdapter's item-click,
 * context-menu, adapter and cache listener; refreshPlaylistAdapter passes this same instance to
 * the adapter three times. Most state lives in fields because lifecycle callbacks, service
 * connections, receivers and the cache sync task all read and write the same playlist, service and
 * view references.
 */
public class Audio182942 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuCallbacks,
        PlaylistAdapter.AdapterCallbacks,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Stays -1 until onCreate asks ActivityHelper for it; share actions pass it to
     * ActivityHelper.getActivityTitle to build the fallback text when no track description exists.
     */
    int activityIndex = -1;
    /**
     * Obtained in onCreate; every receiver in onStart registers through it and onStop unregisters
     * through it, so the receivers only see broadcasts sent through LocalBroadcastManager inside
     * this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set true when the activity returns a non-configuration instance during a configuration
     * change, and reset to false in the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Ringtone request code carried across dialogs, the settings screen and the permission prompt:
     * 1 ringtone, 2 notification sound, 3 alarm sound, and -1 for none. Each path that ends the
     * request, whether done, refused or cancelled, puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index paired with pendingRequestCode; it is what onRequestPermissionsResult and
     * onActivityResult hand on once access is granted. -1 means no item is waiting.
     */
    private int pendingItemIndex = -1;

    private static boolean loggingEnabled = true;

    /**
     * Background colour from onToolbarSwatchReady, applied to the inflated music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the active controls, the title and the time texts; it keeps this default until
     * applyToolbarTheme reads a colour from the toolbar theme or receives one from the swatch.
     */
    private int primaryTint = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme derives it
     * from primaryTint, so it equals primaryTint unless the toolbar theme supplies a secondary
     * colour.
     */
    private int secondaryTint = 0xdfffffff;
    /**
     * Created on the first showToast call and reused, so each new message replaces the text of the
     * same Toast rather than creating another one.
     */
    private Toast toast = null;
    /**
     * Taken from the WeakBinder's reference in audioConnection, so it is null before the first
     * connection, when the weak reference is already cleared, and after onDestroy. Nearly every
     * playback path checks it before use.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; playTrackAt binds again
     * while it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not start a
     * second binding while one is outstanding or connected; onStop also uses it to unbind a
     * connection that never completed.
     */
    private boolean bindPending = false;
    /**
     * Cache service from the WeakBinder in cacheConnection; while it is null, download and delete
     * requests are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * Set on connection and cleared on disconnect or in onStop, which unbinds only while it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheDelegate;
    /**
     * The playlist this screen shows. It is replaced when the manager reports a loaded or expanded
     * playlist, and swapped for the service's own instance when onServiceConnected finds the same
     * playlist there, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by setTrackTitle; set back to null in onStop and playTrackAt so the next
     * lookup uses the current layout.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Refresh action, found in onCreateOptionsMenu only when refreshNeeded is set and null
     * otherwise; progress is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded; // indicates we need a refresh option in the options menu
    private boolean playlistExpandable; // indicates we need to expand the playlist asynchronously
    /**
     * Listener for PlaylistManager broadcasts, non-null only while registered between onStart and
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, a refreshed adapter or a new service connection starts track 0; onCreate sets it
     * false and both consumers clear it after acting.
     */
    private boolean needsPlaylistRefresh;

    private boolean progressPending; // indicates a progress animation on the refresh item is waiting to be started

    // playlist track to autostart
    private int autoPlayTrack = -1;
    /**
     * These flags all start true. The first four decide which context menu entries
     * populateContextMenu adds and are checked again when an entry is selected; shareMenuEnabled
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // receiver for items set as ringtone, notification sound or alarm sound
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount or a removed card
     * reports another state, and setAsRingtone then refuses with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Tells whether this device is capable of handling phone calls
     */
    private boolean hasPhoneService() {
        // A null TelephonyManager is treated as phone-capable; only a device that reports
        // PHONE_TYPE_NONE returns false, which setAsRingtone and populateContextMenu use to
        // withhold the ringtone choice.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * First step of the ringtone flow when WRITE_SETTINGS is missing: the pending fields are
     * stored before the dialog so they survive until the system settings screen returns. OK opens
     * that screen under request code 50, which onActivityResult uses to resume; Cancel, back or
     * any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so the button id decides the
                        // path.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent;

                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev455392.app656479"));
                                // Request code 50 is the value onActivityResult matches to resume
                                // the pending ringtone request.
                                startActivityForResult(intent, 50);

                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE using the ringtone type code (1, 2 or 3) as the request
     * code, which onRequestPermissionsResult switches on. shouldShowRequestPermissionRationale is
     * true after an earlier refusal, so the explanation dialog comes first in that case; otherwise
     * the system prompt appears at once. The pending fields are stored before either path.
     */
    private void requestExternalStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // permission is needed for write external storage
        boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );

        if (needsRationale) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(
                                            Audio182942.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode
                                    );

                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
            );
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
        }
    }

    /**
     * Second step of the ringtone flow, reached once WRITE_SETTINGS is available. Without
     * WRITE_EXTERNAL_STORAGE it hands over to requestExternalStoragePermission and returns; with
     * it, the code maps to a RingtoneManager type and setAsRingtone runs at once. A code other
     * than 1, 2 or 3 does nothing but clear the pending request.
     */
    private void setAsRingtoneWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                Audio182942.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted, check if it's ok to request
            requestExternalStoragePermission(requestCode, itemIndex);
            // Returning here keeps pendingItemIndex set, because onRequestPermissionsResult needs
            // it when the answer arrives.
            return;
        }

        // already granted, no need to request
        switch (requestCode) {
            // Codes 1, 2 and 3 are the same group numbers populateContextMenu gives the ringtone,
            // notification and alarm entries.
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after the work is handed off, so a later settings-screen result finds no pending
        // request and cannot repeat it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, item not a live stream,
     * and for the ringtone type only, a phone-capable device; each failure shows a toast and
     * stops. On success the item, the playlist folder and the type go to SetRingtoneService, whose
     * RINGTONE_SET and ERROR actions SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // Live streams are refused for all three sound types; the toast names the
                    // requested type through getRingtoneTypeName.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (!hasPhoneService()) {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager constants are valid; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev455392.app656479.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The same listener is attached to both buttons and a separate listener handles back or an
     * outside touch, so the caller decides each outcome: proceed on BUTTON_POSITIVE, clear the
     * pending request otherwise.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog dialog;

        dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Found lazily and cached; onStop sets it back to null, and refreshPlaybackUi looks it up
     * again on each call.
     */
    private SeekBar seekBar;
    /**
     * Found lazily the first time a method needs them; each setter checks for null in case the
     * layout lacks the view.
     */
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView;

    private int displayRotation = -1;
    /**
     * Receivers are null whenever unregistered, and onStart creates and registers one only while
     * it is null, so repeated onStart calls do not register a second copy.
     */
    private AudioServiceReceiver broadcastReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it run on the main thread; the track info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the paused-time blink: the next tick shows the time when true and hides it when
     * false.
     */
    private boolean titleBlinkOn = false;

    // toggles the current time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped after each change so ticks alternate; starting from false, the first
                // tick hides the time and the second shows it again.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created in onCreate; restoreListPosition and saveListPosition read and move its scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio182942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Yields audio_event, since Audio lowercased is audio and the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the music_controls stub, the recycler and the
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the row index saved under listIndex in this activity's own preferences file, which is
     * separate from getAudioPreferences; with no saved value it scrolls to row 0. It must run
     * after an adapter is attached, which is why refreshPlaylistAdapter calls it after setting the
     * adapter.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            // we restore the position after setting up the RecyclerView
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index,
     * to this activity's preferences. findFirstCompletelyVisibleItemPosition gives NO_POSITION
     * when no row is fully visible, for example on an empty list, and that is stored as 0. Called
     * from onPause and before a refresh expands the playlist.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on this thread; its success result is not
                    // checked.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop; a cache that loaded, downloaded, deleted
     * or cancelled a file re-syncs the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    /**
     * When both views exist, exactly one of play and pause is visible after this call.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button needs both a request for it and this playlist being the service's; for
        // example, showPause true while the service plays another screen's playlist still shows
        // play.
        boolean pauseShown = showPause && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pauseShown) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseShown) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the AudioService broadcasts registered in onStart. Each broadcast is ignored unless
     * the service is playing from this screen's playlist, so another playlist's state does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // The STATE extra must hold an exact PlaybackState constant name, since Enum.valueOf
            // throws for any other string and for null.
            if ("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED".equals(action)) {
                // extract new state
                String playbackStateName = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
                intent.getIntExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateName);

                switch (state) {
                    // Preparing resets progress to 0:00 and already shows the pause button, as
                    // playback is about to begin.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeAndStopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped zeroes the seek bar and time and shows play without blinking.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showCurrentTimeAndStopBlink();

                        // clear title text, but only if we (and not an online radio URL) set it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing re-reads duration, position and title from the service through
                    // refreshPlaybackUi, which also restarts the one-second progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeAndStopBlink();
                        break;
                    }

                    // Paused keeps the current time but starts blinking it; no other state in this
                    // receiver starts the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws all rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED".equals(action)) {
                // refresh seekBar position
                if (seekBar != null) {
                    // The position extra is the seek bar's progress value and the millisecond
                    // value passed to formatMillis; 0 is used when it is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        // overriding message due to online radio

                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if (!"com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev455392.app656479.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is received but changes nothing; ERROR with a message replaces the
                // title, and without one the title stays.
                String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED both take the playlist from the
     * manager's static shared slot, keep the current shuffle and repeat modes, sync it with the
     * service and redraw; NOT_LOADED falls back to rebuilding from resources; an ERROR for
     * expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist also counts, so the new playlist is installed there.
                boolean isCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = ((servicePlaylist == null) ||
                            (servicePlaylist.isSamePlaylist(playlist)));
                }

                // Modes are read before the swap, so the loaded playlist's stored modes give way
                // to the saved preferences that getRepeatMode and getShuffleMode read first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio182942_PlaylistManager.getSharedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist, now carrying the current modes, back through the
                    // manager.
                    savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was non-null above, so
                    // the service exists here.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A reload while the service is paused on this playlist restarts the time
                    // blink, which refreshPlaybackUi does not start itself.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no loaded playlist from the manager, the playlist is rebuilt from
                // resources, which also shows refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except for the savePlaylist call, since expandPlaylist
                // asked the manager to save after expanding; progress stops even when the shared
                // slot is empty.
                boolean isCurrentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = ((servicePlaylist == null) ||
                            (servicePlaylist.isSamePlaylist(playlist)));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio182942_PlaylistManager.getSharedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshProgress();
            } else if (!"com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. An ERROR's STATUS must be an exact
                // PlaylistStatus name; only ERROR_EXPANDING stops progress, and other statuses
                // leave it running.
                String status = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // keeps the audio service's playlist in step with a freshly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isDebug();

                // When the service's playlist matches the activity's playlist the index is left as
                // it is and only the state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while the item at that index is still the
                    // item it is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by its uri; with nothing playing the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex keeps a -1 or out-of-range index from being applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so rows drawn from it show
                // the same state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The early return above is the only way this step is skipped; startIndex is reset to
            // 0 each time a playlist is installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager reads the playlist from its static shared slot, so the slot is filled before the
     * SAVE action is started; the filename must match the one loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.SAVE",
                null, this, Audio182942_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", "Audio182942_playlist.json");

        Audio182942_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * per-activity file that getPreferences returns and that holds listIndex.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev455392.app656479.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when none is stored, and null only when no preferences
     * object is returned. The stored string must be an exact ShuffleMode name, as valueOf throws
     * otherwise.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String value = preferences.getString(SAVED_SHUFFLE_MODE, DEFAULT_SHUFFLE_MODE);

            return Playlist.ShuffleMode.valueOf(value);
        }

        return null;
    }

    /**
     * The playlist, service and SEQUENTIAL fallbacks apply only when getSavedShuffleMode returns
     * null; with preferences present a missing key already yields SEQUENTIAL, so the saved choice
     * decides.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saved shuffle and repeat modes live in getAudioPreferences, not in this activity's own
     * getPreferences file.
     */
    private static final String SAVED_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Modes are stored as enum names, so the default is the string SEQUENTIAL, which valueOf turns
     * back into the constant.
     */
    private static final String DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL.name();

    /**
     * Same pattern as getSavedShuffleMode: OFF when nothing is stored, null only without a
     * preferences object, and an exact RepeatMode name required.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String value = preferences.getString(SAVED_REPEAT_MODE, DEFAULT_REPEAT_MODE);

            return Playlist.RepeatMode.valueOf(value);
        }

        return null;
    }

    /**
     * The saved preference comes first; the playlist, service and OFF fallbacks apply only when no
     * preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Key for the repeat mode in getAudioPreferences; setRepeatMode writes it and
     * getSavedRepeatMode reads it.
     */
    private static final String SAVED_REPEAT_MODE = "REPEAT_MODE";
    private static final String DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF.name();

    /**
     * Before API 23 WRITE_SETTINGS is granted at install time, so true is returned; from API 23
     * Settings.System.canWrite reports the per-app switch the user controls.
     */
    private boolean canWriteSettings() {
        boolean isOk = true;

        if (Build.VERSION.SDK_INT >= 23) {
            isOk = Settings.System.canWrite(this);
        }

        return isOk;
    }

    /**
     * SHUFFLE uses the primary tint to show it is on; SEQUENTIAL and any other mode use the
     * secondary tint with the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleType) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            switch (shuffleType) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist separately,
     * updates the indicator, saves the choice and shows the optional toast. The activity's list is
     * shuffled whenever SHUFFLE is chosen; the service's list is shuffled only when there is no
     * activity playlist or its order differs, so a service holding the same instance, as after
     * onServiceConnected adopts it, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // The literal key equals SAVED_SHUFFLE_MODE, which getSavedShuffleMode reads; the
                // two must stay the same.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator taps announce the change.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint; ALL_TRACKS the same icon in the
     * primary tint; ONE_TRACK the repeat-one icon in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatType) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatType) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                            )
                    );
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary
                    ));
                    repeatImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the mode goes to the service through its own setRepeatMode rather
     * than onto the service's playlist; the activity's playlist, the indicator and the saved
     * preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(SAVED_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Codes 1, 2 and 3 come from requestExternalStoragePermission. An empty grantResults array,
     * which the platform delivers when the request is interrupted, is treated as a refusal. Every
     * path, including the one passed to the superclass, ends by clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // granted, so we can now set ringtone
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // granted, so we can now set notification sound
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // granted, so we can now set alarm sound
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The resultCode is not used; the permission
     * is read again with canWriteSettings, and if both pending values are still set the flow
     * continues with the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingItemIndex != -1)) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * -1 means no colour was supplied: the text colour of the toolbar theme becomes primaryTint,
     * and without a toolbar theme primaryTint keeps its previous value. secondaryTint starts as a
     * copy of primaryTint and is replaced by the theme's secondary colour when a toolbar theme
     * exists. Both are then applied to the controls, title and time texts.
     */
    private void applyToolbarTheme(int toolbarIconColor) {
        if (toolbarIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryTint = toolbarIconColor;
            }
        } else {
            primaryTint = toolbarIconColor;
        }

        // Copied first so getSecondaryColor has primaryTint as its fallback and the two stay equal
        // without a toolbar theme.
        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), secondaryTint);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Inflates the music controls, wires their clicks, sets up the list, restores dialog and title
     * state from the bundle, then either asks the manager to load a saved playlist or builds one
     * from resources at once. The playlist arrives later through PlaylistManagerReceiver in the
     * first case and immediately in the second.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio182942_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout, which
            // onToolbarSwatchReady later looks up as music_controls.
            stub.setInflatedId(View.NO_ID);
            View layoutMusicControls = stub.inflate();
            if (layoutMusicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and wired only if the inflated controls contain it.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so adapter updates need not
        // relayout the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a value other than -1 is kept.
        if (activityIndex == -1) {
            activityIndex = ActivityHelper.getActivityIndex(this);
        }

        boolean trackInfoPending;

        // Keys mirror onSaveInstanceState. The info dialog counts as pending if it was showing or
        // a fetch was still under way, which later picks the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            // A restored item means a fetch was under way when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown before any playlist or service is available.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The three refresh flags restore the menu and progress state; onCreateOptionsMenu
            // acts on them later.
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 means no track should start automatically. A screen made again (as after a
            // rotation) does not play it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;

        // While the manager is not loading or expanding, an expandable playlist is requested from
        // it and any other playlist is built here from resources. If the manager is already busy,
        // as when the screen is recreated mid-load, no new request is made and its result arrives
        // through PlaylistManagerReceiver.
        if (!Audio182942_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio182942_track_types, R.array.Audio182942_track_files);

            // Expandable playlists gain the refresh action in the options menu.
            if (playlistExpandable) {
                refreshNeeded = true;

                if (!showingTrackInfo && !trackInfoPending) {
                    // accept a saved playlist up to one day old
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                } else {
                    // With the track info dialog showing or pending, 0 is passed as the maximum
                    // age instead.
                    loadPlaylist(0);
                }
            } else {
                // The four parallel resource arrays supply files, titles, descriptions and types;
                // the name matches the one expandPlaylist uses, and the modes come from the saved
                // preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio182942/playlist_3";

                expander = expander.fromResources(this,
                        R.array.Audio182942_track_files,
                        R.array.Audio182942_track_titles,
                        R.array.Audio182942_track_descriptions,
                        R.array.Audio182942_track_types
                );

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                // Built synchronously, so the adapter can be attached at once.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // loading in progress when we were recreated

            if (savedInstanceState == null) {
                // Only a fresh start recomputes the flags; a restored screen already has them from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio182942_track_types, R.array.Audio182942_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Audio182942_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        Display dp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (dp != null) {
            displayRotation = dp.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // may apply other colours later.
        applyToolbarTheme(-1);
    }

    /**
     * A primarySwatch of -1 leaves the controls' background as it is; the icon colour is passed
     * on, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int toolbarIconColor) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarIconColor);
    }

    /**
     * When the superclass reports a delayed ad load, the ad is shown in the same contentAdLayout
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs: each is created once per id and reused until removeDialog drops it, while
     * onPrepareDialog runs on every showDialog. DIALOG_SHOW_TRACK_INFO shows the fetched details;
     * DIALOG_SHOW_TRACK_INFO_PROGRESS shows while they are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept in a field so updateTrackInfoViews and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // saved and restored as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_SHOW_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds it afresh; without a running task the dialog simply
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Fills the details dialog from the trackInfo fields, or, for the progress dialog, starts the
     * fetch task that suits pendingTrackInfoItem. The task is kept in trackInfoTask so cancelling
     * the dialog or destroying the activity can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                updateTrackInfoViews(this);

                break;
            }

            case DIALOG_SHOW_TRACK_INFO_PROGRESS: {
                // The field is copied to a local so the code below works on one value even if the
                // field is cleared meanwhile.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {
                    // A live stream fetches listener stats unless its url equals lastBadStreamUrl, in
                    // which case the info is shown with empty stats. Files use AssetInfoTask for
                    // assets and RemoteMetadataTask otherwise.
                    if (item.streamType.isLive()) {
                        if (isNewStreamUrl(item.uri)) {
                            pendingTrackInfoItem = item;

                            // The stream url is the only input the metadata task receives.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackLoadCallback2(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(this, item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;

                        TrackTagsCallback callback = new TrackInfoCallbackImpl2(this, item);

                        // Bundled assets are read through an AssetFileDescriptor; any other item
                        // is fetched by its url.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.uri;
                                // A dialog restored on a new screen comes before its playlist.
                                String audioFolder = playlist != null ? playlist.folder : null;

                                // For example a folder of music and a uri of a.mp3 open the asset
                                // music/a.mp3; a null or empty folder uses the uri alone.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }

                                // openFd throws IOException when the asset can't be opened; the
                                // info is then shown from the item's title and description.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                // The fallback is posted rather than run here, so it runs after
                                // this onPrepareDialog call returns.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new TrackFallbackRunnable2(this, item));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed with an error toast.
                    if (handler != null) {
                        handler.post(new TrackErrorRunnable2(this));
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    /**
     * False for a null url or one equal to lastBadStreamUrl.
     */
    private boolean isNewStreamUrl(String url) {
        return (url != null) && (!url.equals(lastBadStreamUrl));
    }

    /**
     * Fields of the details dialog: filled by showTrackInfo, saved and restored through the
     * instance state, and read by updateTrackInfoViews. An empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the details text, saved while the dialog shows and applied again
     * after the text is laid out.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose details are being fetched: set before the progress dialog is shown, cleared when
     * a fetch finishes or is cancelled, and saved as a Parcelable across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    CacheTrackInfoTask trackInfoTask;
    /**
     * Stream url compared by isNewStreamUrl; a match skips the listener statistics fetch. volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadStreamUrl;
    /**
     * True while the details dialog is meant to be visible; updateTrackInfoViews does nothing
     * while it is false.
     */
    boolean showingTrackInfo;
    private boolean playlistLoaded;
    /**
     * Dialog ids for showDialog and removeDialog; the two must differ from each other.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_SHOW_TRACK_INFO_PROGRESS = 3;

    /**
     * Writes the trackInfo fields into the info dialog's views. Each section's heading, line and
     * text are shown or hidden together, depending on whether its text is non-empty.
     */
    static void updateTrackInfoViews(final Audio182942 owner) {
        // Nothing is filled in until the details dialog has been created and marked showing.
        if (owner.showingTrackInfo && owner.trackInfoView != null) {
            TextView titleTextView = (TextView)owner.trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {
                String titleText = owner.trackInfoTitle;

                // An untitled track shows the track_has_no_title string.
                if (titleText == null || titleText.length() == 0) {
                    titleText = owner.getString(R.string.track_has_no_title);
                }

                titleTextView.setText(titleText);
            }

            View artistHeading =
                    owner.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    owner.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView)owner.trackInfoView.findViewById(R.id.artist_text);

            if (owner.trackInfoArtist != null && owner.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(owner.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading =
                    owner.trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    owner.trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView)owner.trackInfoView.findViewById(R.id.album_text);

            if (owner.trackInfoAlbum != null && owner.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(owner.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading =
                    owner.trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    owner.trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView) owner.trackInfoView.findViewById(R.id.year_text);

            if (owner.trackInfoYear != null && owner.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(owner.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                    owner.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    owner.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView) owner.trackInfoView.findViewById(R.id.shoutcast_text);

            if (owner.trackInfoShoutcast != null && owner.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(owner.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading =
                    owner.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    owner.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView) owner.trackInfoView.findViewById(R.id.description_text);

            if (owner.trackInfoDescription != null && owner.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(owner.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) owner.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before layout could not reach an offset beyond the old
                        // content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, owner.trackInfoScrollY);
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

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Used when no tag lookup is needed: it clears the task and the pending item at once, then on
     * the main thread replaces the progress dialog with the details dialog, using the item's title
     * and description plus stream statistics when there are any.
     */
    static void showTrackInfo(final Audio182942 owner, final AudioItem item, final ListenerStats stats) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;

        if (owner.handler != null) {
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    owner.removeDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                    String listenerText = "";

                    // The empty statistics object is recognised by identity, so only the shared
                    // ListenerStats.empty() instance counts as having no statistics.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            // With a current song the title becomes the item title, a blank line
                            // and the song; for example item Radio and song Tune give Radio, an
                            // empty line, then Tune.
                            owner.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            owner.trackInfoTitle = item.title;
                        }

                        // show number of listeners on the fly
                        String status;

                        // Any non-zero online value reads as online.
                        if (stats.online != 0) {
                            status = owner.getString(R.string.metadata_status_online);
                        } else {
                            status = owner.getString(R.string.metadata_status_offline);
                        }

                        // Five lines joined by the system line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        listenerText = status + newline +
                                owner.getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) + newline +
                                owner.getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + newline +
                                owner.getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + newline +
                                owner.getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        owner.trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared so their sections hide; the statistics go
                    // into the shoutcast section.
                    owner.trackInfoShoutcast = listenerText;
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                    owner.trackInfoDescription = item.description;
                    owner.trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // through updateTrackInfoViews, which does nothing while it is false.
                    owner.showingTrackInfo = true;

                    owner.showDialog(DIALOG_SHOW_TRACK_INFO);

                    owner.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished task and the pending item and scrolls the info dialog back to the top.
     */
    static void prepareTrackInfo(Audio182942 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoScrollY = 0;
    }

    /**
     * Makes the info dialog's view visible, scrolled to the saved offset.
     */
    static void showTrackInfoViews(Audio182942 owner) {
        if (owner.trackInfoView != null) {
            owner.trackInfoView.setVisibility(View.VISIBLE);

            View scrollView = owner.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                scrollView.scrollTo(0, owner.trackInfoScrollY);
            }
        }
    }

    /**
     * The title gets a bracketed list of whatever artist, album and year exist, then the url. For
     * example title "Song", artist "A", year "2001" and url u give "Song (A, 2001) u". The result
     * is passed through listening_to; with no title or url it stays "", so the caller can fall
     * back.
     */
    private String describeTrack(AudioItem trackItem) {
        String description = "";

        if (trackItem != null) {
            String name = trackItem.title;

            if (name != null && name.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;

                // More examples: album B and year 2001 alone give Song (B, 2001); year 2001 alone
                // gives Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;

                        if (hasAlbum) {
                            name = name + ", " + album;
                        }

                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasAlbum) {
                        name = name + album;

                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else {
                        name = name + year;
                    }

                    name = name + ")";
                }

                // Only a shareable item adds its uri; otherwise the text is the title part alone.
                if (trackItem.isShareable()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }

                    description = name + trackItem.uri;
                } else {
                    description = name;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                // An untitled item falls back to its uri alone, still wrapped in listening_to
                // below.
                description = trackItem.uri;
            }
        }

        if (description.length() > 0) {
            description = getString(
                    R.string.listening_to,
                    description
            );
        }

        return description;
    }

    /**
     * Returns true for handled items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;

        switch (id) {
            // This entry answers with the no_current_track toast in every case.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so restoreListPosition returns to
                // it when the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat choices need a playlist; without one they fall through to the superclass
            // unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Text comes from the first source that yields any: the service's now-playing text
            // plus the shareable uri, then the activity's current item through describeTrack, then
            // the screen title. For example now-playing Song with shareable uri u gives
            // listening_to of Song, then a space and u.
            case R.id.share: {
                String description = "";

                // The service's track is used whenever it has one, even if it comes from another
                // playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null &&
                            trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackName);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isShareable()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }

                // Nothing describable falls back to the activity title through listening_to.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Stop goes to the service as an intent with its stop action, and is reported handled
            // even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // The service gets this playlist before the play action so the index refers to
                    // it; with no playlist, index 0 is sent.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        int trackIndex;

                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        intent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service plays this playlist, it moves to the previous track;
                    // otherwise only the selection in this playlist moves and the rows are
                    // redrawn, with no playback started.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(
                                audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        // now refresh the title with the new current track

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Same split as prev; a local move uses the MANUAL advance mode.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        // now refresh the title with the new current track
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode rather than the playlist's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    switch (getRepeatMode()) {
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
                    break;
            }
        }
    }

    /**
     * Each entry's group number encodes the action and its item id encodes the playlist index,
     * which onContextItemSelected decodes. Groups 1, 2 and 3 are also the ringtone request codes,
     * 4 is share and 6 is track info. The ringtone entry also needs a phone-capable device.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem trackItem = playlist.getItem(itemIndex);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // Track info is offered only when an item exists at the index.
                menu.add(6,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(
                        1,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(
                        2,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(
                        3,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                        4,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist index, so -1 goes straight to the superclass. Known groups
     * return true even when a check stops the action; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            int groupNo = item.getGroupId();
            AudioItem trackItem;

            switch (groupNo) {
                // Ringtone, notification and alarm follow the same chain. For example,
                // notification (code 2) on API 23 without write-settings access shows the dialog,
                // opens the settings screen under code 50, resumes in onActivityResult, may prompt
                // for storage under code 2, and finally calls setAsRingtone with
                // TYPE_NOTIFICATION.
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // sendIntent stays null when the item or playlist is missing, and only a
                        // toast is shown.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            trackItem = playlist.getItem(itemIndex);

                            if (trackItem != null) {
                                String listening = describeTrack(trackItem);
                                if (listening.length() == 0) {
                                    listening = getString(
                                            R.string.listening_to,
                                            ActivityHelper.getActivityTitle(this, activityIndex)
                                    );
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        listening
                                );
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // The progress dialog's onPrepareDialog starts the fetch for the item stored here.
                case 6: // show track info
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(DIALOG_SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                // Downloads the track and plays it when done: a PLAY intent for AudioService
                // carrying this index, the playlist id, the manager's preference prefix, the title
                // and a pending LOAD intent is wrapped in a PendingIntent and handed to the cache
                // service, or sent with a DOWNLOAD intent when the cache service is not bound.
                case PlaylistAdapter.GROUP_CACHE_AND_PLAY: // download, then play
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            // PendingIntents with equal intents and the same request code are
                            // shared, so a fresh code keeps this play request from replacing
                            // another one.
                            int requestCode = RequestCodes.next();
                            String trackTitle = trackItem.title;

                            // the intent invoked once downloading of the item completes
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev455392.app656479.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app656479.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio182942_PlaylistManager.getPrefsName()
                            );

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TITLE", trackTitle);
                            }

                            // create a pending load intent for the playlist manager
                            Intent loadIntent = Audio182942_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio182942_playlist.json"
                            );
                            // The LOAD intent gets its own fresh request code so it does not
                            // collide with the play intent's.
                            playIntent.putExtra(
                                    "com.mivorio.dev455392.app656479.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                            );

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0
                            );

                            // A null PendingIntent skips the download and shows an error toast
                            // instead.
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            trackItem.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                    );
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                                    downloadIntent.putExtra(
                                            "com.mivorio.dev455392.app656479.extra.FROM_URI",
                                            trackItem.uri
                                    );
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev455392.app656479.extra.AUTOPLAY",
                                            true
                                    );
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT",
                                            playPendingIntent
                                    );

                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;

                // Download without playback; live or non-cacheable items are ignored.
                case PlaylistAdapter.GROUP_CACHE: // download
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.mivorio.dev455392.app656479.extra.FROM_URI",
                                        trackItem.uri
                                );
                                intent.putExtra(
                                        "com.mivorio.dev455392.app656479.extra.AUTOPLAY",
                                        false
                                );

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent to send in its
                // place.
                case PlaylistAdapter.GROUP_CANCEL_CACHING: // cancel download
                    if (playlist != null && cacheService != null) {
                        trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_STREAM:
                case PlaylistAdapter.GROUP_PLAY:
                    playTrackAt(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only to the row the service is playing from this playlist; other
                // rows are ignored.
                case PlaylistAdapter.GROUP_PAUSE: // pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingAutoplay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                case PlaylistAdapter.GROUP_STOP: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPendingAutoplay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;

                // For the row being played, the service seeks to 0 and the saved progress is
                // reset; for another row only the saved progress is reset, and only with a bound
                // cache service. The rows are redrawn whenever something changed.
                case PlaylistAdapter.GROUP_REWIND: // rewind to start
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPendingAutoplay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                            }

                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(itemIndex), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case PlaylistAdapter.GROUP_DELETE: // delete
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);

                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev455392.app656479.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra(
                                        "com.mivorio.dev455392.app656479.extra.FROM_URI",
                                        trackItem.uri
                                );

                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * statusText is stored even when the view is missing, so it is still saved in the instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after that the blink stops and the
     * time is forced visible.
     */
    private void showCurrentTimeAndStopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes the seek bar and the time text, looking the seek bar up first because onStop clears
     * the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Selects the index, then, when the adapter has an item there and the service exists, installs
     * this playlist in the service and starts the PLAY action for that index. Without a live
     * binding it binds and returns, leaving the UI refresh to onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingAutoplay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );

            intent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view also lets refreshPlaybackUi take the service's now-playing
            // text, since its title check passes while the view reference is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onTrackClicked(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static final String KEY_PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    private static final String KEY_REFRESH_NEEDED =
            "NeedRefreshAction";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the accepted age;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.LOAD",
                null,
                this,
                Audio182942_PlaylistManager.class
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME",
                "Audio182942_playlist.json"
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );

        startService(intent);
    }

    /**
     * Without the menu item yet, progressPending defers the start until onCreateOptionsMenu finds
     * the item.
     */
    private void startRefreshProgress() {
        boolean delayStart = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            delayStart = true;
        }

        progressPending = delayStart;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Attaches an adapter on first use or hands the existing one the current playlist, restores
     * the scroll position, then decides about starting playback. A requested autoPlayTrack is used
     * once and then cleared; otherwise track 0 starts only if needsPlaylistRefresh is set. Either
     * way playback starts only when the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio182942
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or a service, the autoplay request and the refresh flag stay as they
        // are for onServiceConnected.
        if (playlist != null && audioService != null) {
            // For example, opened with AutoPlayTrack 2 while the service is paused on this same
            // playlist: nothing starts, so the user's pause is kept, and autoPlayTrack still
            // becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistRefresh) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }

            needsPlaylistRefresh = false;
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the name and modes only, then
     * passes the four resource array ids so the manager expands it and saves the result under the
     * shared filename. The refresh progress shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING
     * status or onStop ends it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio182942_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Audio182942/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio182942_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio182942_track_files
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio182942_track_titles
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio182942_track_descriptions
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio182942_track_types
        );

        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME",
                "Audio182942_playlist.json"
        );

        // Because the manager saves after expanding, the EXPANDED handler does not save again.
        intent.putExtra(
                "com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Keeps the share action visible on the toolbar when enabled, and keeps the refresh action
     * only when refreshNeeded; a progress start deferred earlier runs now that the refresh item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the initial menu item options/checked states
        MenuItem modeMenuItem =
                menu.findItem(R.id.shuffle_mode);

        if (modeMenuItem != null) {
            SubMenu sortMenu = modeMenuItem.getSubMenu();

            if (sortMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem sortItem =
                        sortMenu.findItem(itemId);

                if (sortItem != null) {
                    sortItem.setChecked(true);
                }
            }
        }

        modeMenuItem = menu.findItem(R.id.repeat_mode);

        if (modeMenuItem != null) {
            SubMenu sortMenu = modeMenuItem.getSubMenu();

            if (sortMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem sortItem =
                        sortMenu.findItem(itemId);

                if (sortItem != null) {
                    sortItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys mirror those onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise it is not
        // saved and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Every pause saves the list position, so leaving the screen in any way keeps the scroll
     * place.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Binds the audio service with the START action and the cache service, registers the four
     * local receivers and draws the playback controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType =
                PodcastPreferences.getPlayerType(this);

        // bindPending stops a second binding while one is outstanding.
        if (!serviceBound && !bindPending) {
            Intent intent = new Intent(
                    "com.mivorio.dev455392.app656479.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);

            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent intent = new Intent(
                    "com.mivorio.dev455392.app656479.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class
            );

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (broadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastReceiver = new AudioServiceReceiver();
            if (broadcastReceiver != null) {
                broadcastManager.registerReceiver(broadcastReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev455392.app656479.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev455392.app656479.Audio182942.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED");

            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Drawn before any service connection, this shows the idle state until onServiceConnected
        // redraws it.
        refreshPlaybackUi();
    }

    /**
     * Two states: when the service plays from this playlist, the seek bar is enabled and filled
     * from the service's duration and position, progress updates are scheduled and seeking is
     * wired; otherwise everything shows 0:00 and no_track and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so an error
                    // message or radio text set by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTime;

                    // A position of -1 means none is known and shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = FormatUtils.formatMillis(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTimeText(currentTime);

                    String totalTime;
                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        totalTime = FormatUtils.formatMillis(totalDuration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater takes over and repeats every 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek; setProgress calls from code arrive with
                // fromUser false, so they do not feed back into seekTo. For example dragging to
                // 30000 seeks the service to 30000 and updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(FormatUtils.formatMillis(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeAndStopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service's position once a second while it is playing, and stops rescheduling as
     * soon as it is not playing or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
                    } else {
                        // setProgress clamps the -1 to the bar's minimum; the text shows 0:00.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A paused track's blink stops with the screen; the service connection starts it again.
        showCurrentTimeAndStopBlink();

        if (playlistExpandable && !Audio182942_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still pending is undone too, and bindPending is cleared, so the next onStart
        // binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (broadcastReceiver != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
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

        // With seekBar null, a pending progressUpdater run neither updates nor reschedules itself.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels any detail fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The binder is a WeakBinder, so get() can return null if the service object is already gone.
     * After redrawing, the activity and the service settle on one playlist: a non-empty service
     * playlist that is the same playlist is adopted as this screen's instance, an empty or missing
     * one receives this screen's playlist, and a different non-empty one is left alone. A pending
     * autoplay or refresh then starts its track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((WeakBinder) service).reference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist of size 0 counts as no playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // adopt the service's instance of this playlist
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setPendingAutoplay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingAutoplay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrackAt(0);

                    needsPlaylistRefresh = false;
                }
            }

            // Indicators are redrawn after any adoption so they follow the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True only when this screen's playlist is the one the service holds; most controls and
     * receivers check it before acting.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * loadCache with the shared cache file runs before startMergeLoad with this screen's own cache
     * file, and a sync of the rows then follows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            cacheBound = true;

            cacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
            cacheService.startMergeLoad("Audio182942_cache.dat");

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheDelegate = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private CacheSyncTask cacheTask;

    /**
     * A sync still running is cancelled, so only the newest one redraws the list.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Raw AsyncTask: doInBackground reconciles each playlist item's cache entry with the files on
     * disk and, when the audio service is bound, with what it is playing, returning whether
     * anything changed; onPostExecute then redraws the rows on the main thread. The loops check
     * isCancelled so a newer sync can stop an older one.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio182942 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;
            Playlist currentPlaylist = activity.playlist;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Keep-downloads decides whether a finished download may stay kept; auto-download
                // decides whether queued items start downloading.
                boolean useExternalStorage = CacheSettings.isKeepDownloadsEnabled();
                boolean enableAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // verify that the cache and playlist are synced with the audio service state
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist()
                    );
                    AudioItem playingItem;

                    // For another playlist playingItem is AudioItem.empty(), so no row matches as
                    // the current track.
                    if (isCurrentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    updateUi = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameItem(playingItem);

                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A kept entry stays kept only while keep-downloads is on and its
                                // file still exists; otherwise it is unkept.
                                if (cacheItem.kept) {
                                    if (!(useExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setKept(url, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // A downloaded, unkept entry becomes kept when keep-downloads
                                    // is on and the file exists; otherwise its state returns to
                                    // NONE.
                                    if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKept(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    updateUi = true;
                                }

                                CacheItem.State status = cacheItem.state;

                                // Queued entries start downloading when auto-download is on,
                                // unless the item is live or not cacheable.
                                if (enableAutoDownload && status == CacheItem.State.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.State.PLAYING ||
                                        status == CacheItem.State.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A row still marked PLAYING or STREAMING that the service is
                                    // not playing from this playlist is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The row the service is playing takes STREAMING, PLAYING or PAUSED
                            // from the service; a service that is neither playing nor paused
                            // leaves the row as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.State state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.State.STREAMING;
                                    } else {
                                        state = CacheItem.State.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.State.PAUSED;
                                }

                                activity.cacheService.setState(url, state);
                                updateUi = true;
                            }
                        }
                    }
                } else {
                    // without a service, only reconcile downloaded items with the files on disk
                    int size = activity.playlist.size();
                    updateUi = false;

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // For example, a kept entry whose file was deleted is unkept, and
                                // a downloaded entry whose file exists with keep-downloads on
                                // becomes kept.
                                if (cacheItem.kept) {
                                    if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setKept(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }

                                    if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setKept(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }

                                updateUi = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean)result;

            // Skipped when the task was cancelled or nothing changed.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                // sync played/paused/stopped state with the adapter
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * After coming back from stopped, an expandable playlist refreshes ads and checks the
     * manager's saved status: EXPANDED triggers a fresh expansion, SAVED a load through
     * loadPlaylist, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus parsedStatus = Audio182942_PlaylistManager.readStatus(this);

            if (parsedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (parsedStatus == PlaylistStatus.SAVED) {
                // accept a saved playlist up to one day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
