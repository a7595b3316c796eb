/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending intents to a bound AudioService, then mirrors
 * the service's state in the seek bar, time labels, title and play/pause buttons. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * unbinds and unregisters them. Expandable playlists are loaded, expanded and saved by
 * Audio183165_PlaylistManager, which passes lists through its static current playlist and reports
 * back with PLAYLIST_* broadcasts; other playlists are built from resource arrays in onCreate.
 * Shuffle and repeat modes live in SharedPreferences, and CacheSyncTask brings each track's cache
 * state in line with the files on disk and the player.
 */
package com.mivorio.dev455392.app656479;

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
 * Acts as PlaylistAdapter's click, context-menu, adapter and cache listener, and as the click
 * listener for every transport button wired up in onCreate.
 */
public class Audio183165 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCallbacks, PlaylistAdapter.AdapterCallbacks, PlaylistAdapter.AdapterCacheListener {
	private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
	 * it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Taken from the WeakBinder when cacheConnection connects. Code that needs it checks for null
	 * and, for downloads and deletes, falls back to starting AudioCacheService with an explicit
	 * intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from the cache service connection until onStop unbinds it; onStart binds again only
	 * while this is false.
	 */
	private boolean cacheBound;

	/**
	 * These flags decide which entries populateContextMenu adds. onContextItemSelected checks them
	 * again, so a flag that is off also blocks that group's action.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	/**
	 * Read by onCreateOptionsMenu: true pins the share item to the action bar, false removes it
	 * from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Tint for controls that are on. applyThemeColor overwrites it, and the shuffle and repeat
	 * indicators switch between this and inactiveColor as their modes change.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat indicators that are off. It is derived from the toolbar theme's
	 * secondary color, or else equals activeColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Read from a WeakBinder reference, so it can be null even after the connection arrives.
	 * onDestroy clears it. Most UI paths test it before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set in onServiceConnected. bindPending is set as soon as bindService is
	 * called, so onStart does not bind twice and onStop unbinds even if the connection has not
	 * arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Progress and max are in milliseconds, since they come from getPosition and getDuration.
	 * refreshPlaybackUi looks the view up again and onStop sets this to null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Toggled on each blinkTimer tick and gives the visibility of the current-time label on the
	 * next tick; resetBlink shows the label again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Cached title view. playTrack and onStop set it to null, and refreshPlaybackUi treats null as
	 * a sign that the title must be rewritten from the service.
	 */
	private TextView titleView;
	/**
	 * Only one of these two buttons is visible at a time; updatePlayControls chooses which, and
	 * onCreate wires both to onClick.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the main thread with the activity, so callbacks from the info fetch tasks post
	 * their dialog changes through it to the UI thread.
	 */
	private final Handler handler = new Handler();

	// Start playing this track automatically when activity first binds to the service
	private int pendingAutoPlayTrack = -1;
	/**
	 * When set, onServiceConnected or refreshAdapter plays track 0 once both a playlist and the
	 * service exist, provided no specific track is pending. Either method clears it after use, and
	 * onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	// True if we are retaining our non-configuration instance
	private boolean retaining;

	// Our list view and its layout manager
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row in onPause and before a refresh, and to scroll back
	 * to it in refreshAdapter.
	 */
	protected LinearLayoutManager layoutManager;

	// Contains the items in our list
	private Playlist playlist;
	// True if we can expand playlist from JSON
	private boolean playlistExpandable;
	// Action item for refreshing/expanding the playlist
	private MenuItem refreshItem;
	// True if we're trying to start progress animation
	private boolean startProgressWhenReady;
	// True if refreshItem should exist
	private boolean needRefreshAction;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheApi;

	/**
	 * At most one run is tracked: startCacheSync cancels the previous task before starting a new
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to tell whether the title shows a real track.
	 */
	private String statusText;
	/**
	 * Each receiver field is non-null only while it is registered, between onStart and onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Resolved once in onCreate via ActivityHelper; it selects the screen title used in fallback
	 * share text.
	 */
	int activityIndex = -1;
	/**
	 * pendingType holds the sound type waiting on a permission (1 ringtone, 2 notification, 3
	 * alarm) and pendingIndex its playlist position. -1 in either means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Inflated when dialog 2 is created; updateTrackInfoViews and onSaveInstanceState read its
	 * child views.
	 */
	private View trackInfoView;
	// True if track info dialog is visible
	boolean showingTrackInfo;
	// Position of our scroll view within track info dialog
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog's sections. Saved in onSaveInstanceState and restored in
	 * onCreate, so an open dialog shows the same text after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Contains the AudioItem describing which track we're getting info for
	AudioItem gettingTrackItem;
	// Fetches track info from remote or local source
	CacheTrackInfoTask trackInfoTask;
	/**
	 * Volatile because the MetadataFetchTask error callback writes it. A live stream URL stored
	 * here gets its info shown without a stats fetch next time.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	// Color of track controls background
	private int swatchColor;
	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the previous
	 * one instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Seeks the service only for user drags while this screen's playlist is the active one. The
	 * time label updates whenever the service exists, even if the playlist is not active.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls from the receiver and progressRunnable also reach this listener
			// with fromUser false; this check keeps them from seeking the player back to where it
			// already is.
			if (fromUser) {
				if (audioService != null) {
					if (isPlaylistActive()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(FormatUtils.formatMillis(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Registered in onStart for the cache LOADED, DOWNLOADED and DELETED broadcasts. Each one
	 * restarts CacheSyncTask, which cancels any run still in progress.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A cache file was loaded, or a track's file was downloaded or deleted.
			startCacheSync();
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
	 * Receives the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio183165_PlaylistManager. The new list is read from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced, so the service only
				// receives the new list if it had none or was already playing this one.
				boolean audioServiceUpdated = false;
				if (audioService != null) {
					// Update audioService if playlist is active
					audioServiceUpdated = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				// Modes are read before the swap, so the saved preferences (or the old list)
				// override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode playOrder = currentPlayOrder();
				Playlist loadedList = Audio183165_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// Carries the service's current index and player state into the loaded list
					// before the adapter shows it.
					mergePlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(currentPlayOrder());
					updateRepeatIndicator(currentRepeatMode());
					// Writes the loaded list back to the JSON file through the manager.
					requestSavePlaylist();
					// audioServiceUpdated can only be true when audioService was non-null above.
					if (audioServiceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A paused active track keeps its time label blinking after the list is
					// replaced.
					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is expanded afresh from the
				// resource arrays.
				startPlaylistExpand();

			} else if ("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as PLAYLIST_LOADED but does not save, because
				// startPlaylistExpand asked the manager to save after expanding. The refresh
				// animation stops even when no list came back.
				boolean audioServiceUpdated = false;
				if (audioService != null) {
					// Update audioService if playlist is active
					audioServiceUpdated = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode playOrder = currentPlayOrder();
				Playlist loadedList = Audio183165_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					mergePlaylistState(playlist);
					refreshAdapter();
					updateShuffleIndicator(currentPlayOrder());
					updateRepeatIndicator(currentRepeatMode());
					if (audioServiceUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();

			} else if ("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must hold an exact PlaylistStatus name, because valueOf throws for any
				// other non-null string.
				String statusText = intent.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					// Only a failed expansion needs handling here: it stops the refresh spinner
					// that startPlaylistExpand started.
					switch (status) {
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

	/**
	 * Registered in onStart for the service's state, position, track, now-playing and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another screen's playlist are ignored, so this screen's controls
			// only follow its own list.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
				intent.getIntExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);

				// The STATE extra must be an exact PlaybackState name, since valueOf throws on
				// anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// The seek bar is fetched here because the first refreshPlaybackUi may not
						// have run yet.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayControls(false);
						resetBlink();
						// Clears a track name but keeps the no_track text in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// refreshPlaybackUi reloads duration and position and schedules
						// progressRunnable, which ticks once per second while the service plays.
						refreshPlaybackUi();
						updatePlayControls(true);
						resetBlink();
						break;
					// Paused: the play button returns and the time label starts blinking.
					case Paused:
						updatePlayControls(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Preparing shows the pause button, shows the upcoming title and resets the
					// position to 0:00 before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayControls(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the current row's play state
				// matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED".equals(action)) {
				// Each position broadcast moves the seek bar and the label together; the broadcast
				// is ignored until the seek bar has been looked up.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev455392.app656479.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(FormatUtils.formatMillis(newPosition));
				}

			} else if ("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do

			} else if ("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text shows no_track instead of a blank title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					// Clear the title while the service is stopped and a track title is still showing
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.mivorio.dev455392.app656479.broadcast.ERROR".equals(action)) {
				// A service error replaces the title with its message; a broadcast with no message
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 means none was found, and the controls bar keeps its layout color; the text
	 * color is handled either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(swatchColor);
			}
		}
		// textColor may be -1, handled in applyThemeColor
		applyThemeColor(textColor);
	}

	/**
	 * Chooses the accent color: the given title color, or, for -1, the toolbar theme's text color,
	 * or else the current activeColor. The inactive tint is the theme's secondary color for that
	 * accent. Both colors are stored for the shuffle and repeat indicators.
	 */
	private void applyThemeColor(int titleTextColor) {
		int accentColor;
		if (titleTextColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			} else {
				accentColor = this.activeColor;
			}
		} else {
			accentColor = titleTextColor;
		}
		// With no toolbar theme, inactive and active tints are the same, so shuffle and repeat
		// look the same on or off.
		int inactiveColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		activeColor = accentColor;
		this.inactiveColor = inactiveColor;

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
		// updateRepeatIndicator retint them once the modes are known.
		ImageView shuffleModeButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * On connect, the service is read back from a WeakBinder, the UI is refreshed, and the two
	 * playlists are reconciled: this screen adopts the service's instance if it is the same
	 * playlist, or hands its own list over if the service has none. Any pending auto-play then
	 * runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The weak reference may already be cleared, which leaves audioService null; later
			// steps check for that.
			audioService = (AudioService) ((WeakBinder) binder).reference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track found at connect time resumes its blink; onStop stopped it.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list or an empty list takes this screen's list. A non-empty
				// list that belongs to another playlist is left alone.
				if (serviceList != null && serviceList.size() != 0) {
					// Adopt the service's instance if it is the same playlist
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setPendingAutoplay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The play index is reset and no pending auto-play is kept, so handing over
					// the list starts no playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPendingAutoplay(false);
				}
				// A specific track requested by the launching intent wins over the generic
				// auto-play of track 0, and both requests are cleared once used.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn because currentPlayOrder and currentRepeatMode may now
			// consult the service.
			updateShuffleIndicator(currentPlayOrder());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes here; onStart binds again once serviceBound and bindPending
			// are both false.
			serviceBound = false;
		}
	};

	/**
	 * On connect, the shared cache file is loaded first, then this screen's own cache file is
	 * merged in, then a cache sync runs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((WeakBinder) binder).reference.get();
			cacheBound = true;
			cacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
			cacheService.startMergeLoad("Audio183165_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing cacheBound lets onStart bind again; cacheService itself is left as it is.
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * While a track is paused, each tick flips the current-time label between visible and
	 * invisible; resetBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Marks trackIndex as current in the local list, hands the list to the service and sends a
	 * PLAY intent with TRACK_INDEX. For example, playTrack(3) with a bound service sets index 3
	 * and asks the service to play item 3. Nothing is sent if the adapter has no item there or the
	 * service is null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The adapter, not the playlist, decides whether trackIndex holds a real item.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service gets the whole list with startIndex 0 and no pending auto-play; the
			// TRACK_INDEX extra picks the track.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPendingAutoplay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
			// service.
			titleView = null;

			// Make sure service is bound, or bind to it
			if (!serviceBound) {
				// Binding with the play intent covers the case where onStop unbound the service;
				// the connection callback then refreshes the UI.
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);

			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Refreshes UI components that describe current playing track.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when it is unknown or shows
					// no_track, so an error message or a title cleared by a Stopped broadcast is
					// kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String formatted;
					// A position of -1 means the service has none, and the bar and label show
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						formatted = FormatUtils.formatMillis(position);

					} else {
						seekBar.setProgress(0);
						formatted = "0:00";
					}
					setCurrentTime(formatted);

					// Show total track time
					int millis = audioService.getDuration();
					formatted = millis != -1 ? FormatUtils.formatMillis(millis) : "0:00";
					setCurrentTotalTime(formatted);

					// Each call while playing schedules progressRunnable, which keeps re-posting
					// itself every second until the service stops playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The seek listener is attached only when this playlist is active; the inactive
				// branch disables the bar.
				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				updatePlayControls(audioService.isPlaying());

			} else {
				// With no service or another playlist active, every playback control returns to
				// its idle state and the title shows no_track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setCurrentTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays. It stops re-posting as soon as isPlaying is
	 * false, and the next refreshPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int positionMillis = audioService.getPosition();
				// -1 means the service has no position yet; the label then reads 0:00.
				if (positionMillis != -1) {
					seekBar.setProgress(positionMillis);
					setCurrentTime(FormatUtils.formatMillis(positionMillis));
				} else {
					seekBar.setProgress(positionMillis);
					setCurrentTime("0:00");
				}
				// Re-posting only while playing ends the loop on pause or stop without any
				// explicit cancel.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	};

	/**
	 * Publishes this list as the manager's current playlist before starting the SAVE action, so
	 * the manager writes this list to Audio183165_playlist.json.
	 */
	private void requestSavePlaylist() {
		Intent intent = new Intent("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.action.SAVE", null, this, Audio183165_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", "Audio183165_playlist.json");
		Audio183165_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise stops the blink and leaves
	 * the label visible.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the service's playback state into the given playlist and hands it to the service.
	 */
	private void mergePlaylistState(Playlist newList) {
		// Nothing happens without a service. A service with no list simply receives newList.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.isDebug();
				// If the service's list matches this screen's list, only the player state is
				// copied. Otherwise the list must be the same playlist as newList, or the method
				// returns and the service keeps its list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's index is reused only if it still points at the service's
					// current item; otherwise the item is searched for in newList, first as an
					// item and then by uri. For example, index -1 with the current item's uri at
					// position 6 of newList gives 6.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOf(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found (-1) or out of range leaves newList's current
					// index unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// newList takes the service's playback state in every case that reaches here.
				newList.playerState = audioService.getPlaybackState();
			}
			// The list is handed to the service with startIndex 0.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only for a non-empty path whose file, as mapped by the bound cache service, exists on
	 * disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * For example "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, which mean no row, are ignored; any other row starts playing.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position; onContextItemSelected decodes both. An
	 * invalid position adds no entries at all.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			// The info entry needs an item; without one the menu gets a generic title and only the
			// sound and share entries.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a device with a phone type.
			if (showRingtoneMenu && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio183165_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the system write-settings screen opened by askWriteSettings.
	 * If the permission is now granted, the pending sound request continues with its
	 * storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// True if user has granted app permission to edit system settings
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setAsWithPermission(pendingType, pendingIndex);
					}
				} else {
					// Clear out pending operation
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener handles back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Records the request, then either asks for storage permission or performs it. The permission
	 * request code equals type, so onRequestPermissionsResult knows which sound to set. For
	 * example, type 2 at row 5 with permission already granted calls setAsSound(5,
	 * TYPE_NOTIFICATION) and clears the pending pair.
	 */
	private void setAsWithPermission(int type, int sourceId) {
		pendingType = type;
		pendingIndex = sourceId;

		// If we don't have permission, ask user to grant it
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the user first confirms in a dialog;
			// declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType was set from type at the top of this method, so the
								// request code is again 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio183165.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Clear pending action
								pendingType = -1;
								pendingIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
			// other code does nothing.
			switch (type) {
				case 1:
					setAsSound(sourceId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(sourceId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(sourceId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is done, so the pending pair is cleared.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Only API 23 and up gate writing system settings at run time; older versions always return
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then asks the user to open the system screen for granting write-settings
	 * access to this package. The answer arrives in onActivityResult with request code 50.
	 */
	private void askWriteSettings(int type, int sourceId) {
		pendingType = type;
		pendingIndex = sourceId;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package: URI opens the settings page for this app.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev455392.app656479"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Clear pending action
						pendingType = -1;
						pendingIndex = -1;
						break;

					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Play, pause and stop go to the service as intents. Prev and next use the service only when
	 * this list is active, and otherwise just move the local selection. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play does nothing until the service is connected; it resends the list and plays its
			// current index, or index 0 with no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);

				} else if (playlist != null) {
					// With no active playback, prev and next only move the highlighted row; no
					// playback starts.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Each toggle writes the new mode to preferences and shows a toast naming it.
				Playlist.ShuffleMode order = currentPlayOrder();
				// Toggle between sequential and shuffle
				if (order == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// For example, OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
				// becomes OFF.
				Playlist.RepeatMode mode = currentRepeatMode();
				// Cycle through off, single, and all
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

	/**
	 * Decodes the row position from the item id and the action from the group id set by
	 * populateContextMenu and PlaylistAdapter. Every known group returns true even if its checks
	 * skip the work; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Ringtone
					if (showRingtoneMenu) {
						// Write-settings access is obtained first, then storage permission through
						// setAsWithPermission.
						if (canWriteSettings()) {
							setAsWithPermission(1, position);
						} else {
							askWriteSettings(1, position);
						}
					}
					break;
				case 2:
					// Notification
					if (showNotificationMenu) {
						if (canWriteSettings()) {
							setAsWithPermission(2, position);
						} else {
							askWriteSettings(2, position);
						}
					}
					break;
				case 3:
					// Alarm
					if (showAlarmMenu) {
						if (canWriteSettings()) {
							setAsWithPermission(3, position);
						} else {
							askWriteSettings(3, position);
						}
					}
					break;
				case 4:
					// Share clicked
					if (showShareMenu) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(position);
							if (playlistItem != null) {
								String textToSend = describeItem(playlistItem);
								// describeItem returns an empty string for an item with neither
								// title nor uri; the screen title is then shared instead.
								if (textToSend.length() == 0) {
									textToSend = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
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
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							// The item must be stored before showDialog(3), because
							// onPrepareDialog reads it to choose and start the fetch.
							gettingTrackItem = playlistItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download the track and play it when done
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						// Live streams and items that cannot be cached are never downloaded, so
						// groups 11 and 12 do nothing for them.
						if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.streamType.isLive()) {
							// Each of the two PendingIntents gets its own request code from
							// RequestCodes.next.
							int playRequestCode = RequestCodes.next();
							Playlist startPlaylist = playlist;
							String title = playlistItem.title;
							Intent playIntent = new Intent("com.mivorio.dev455392.app656479.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);

							if (startPlaylist != null) {
								// The play intent carries the playlist id, the manager's action
								// prefix, the title and a PendingIntent that loads the saved
								// playlist file, for AudioService to use when the cache service
								// fires it after the download.
								playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_ID", startPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_MANAGER_PREFIX", Audio183165_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TITLE", title);
							}
							Intent loadIntent = Audio183165_PlaylistManager.createLoadIntent(this, "Audio183165_playlist.json");
							playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// A bound cache service downloads directly; otherwise the service
								// is started with the uri, an autoplay flag and the play intent as
								// extras.
								if (cacheService != null) {
									cacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);

								} else {
									// Service isn't bound, so start it with the necessary args
									Intent downloadIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", playlistItem.uri);
									downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								eventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download the track without playing it
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Downloads without playing; an unbound cache service is started with
						// AUTOPLAY false and no play intent.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false);

							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev455392.app656479.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancel the download
					if (playlist != null && cacheService != null) {
						// Cancelling needs the bound cache service; there is no intent fallback
						// here.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Both play groups start the row's track through playTrack.
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause playback
					if (audioService != null && playlist != null) {
						// Pause acts only when this list is active and the row is its current
						// track, so pausing another row's menu does nothing.
						boolean playlistActiveAndTrackInFocus = isPlaylistActive() && playlist.isCurrentIndex(position);
						if (playlistActiveAndTrackInFocus) {
							audioService.startIndex = 0;
							audioService.setPendingAutoplay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					// Stop playback
					if (audioService != null && playlist != null) {
						boolean playlistActiveAndTrackInFocus = isPlaylistActive() && playlist.isCurrentIndex(position);
						if (playlistActiveAndTrackInFocus) {
							audioService.startIndex = 0;
							audioService.setPendingAutoplay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				case 18:
					// Rewind playback
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The current track of the active list is sought to 0 and its stored
						// progress is cleared. Any other row only has its stored progress cleared,
						// which needs the cache service.
						boolean playlistActiveAndTrackInFocus = isPlaylistActive() && playlist.isCurrentIndex(position);
						if (playlistActiveAndTrackInFocus) {
							audioService.startIndex = 0;
							audioService.setPendingAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemKey(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemKey(position), 0);
							changed = true;
						}
						// Rows are redrawn only if a reset actually happened.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached copy
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts it.
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.uri);

							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev455392.app656479.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Consumed, even when a flag or null check skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup runs in this order: control bar, button listeners, list, restored state, auto-play
		// request, playlist load or build, volume stream, ad, display rotation, then theme colors.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio183165_activity_title);

		// The music_controls stub is filled with the controls layout before any button lookup,
		// since all the buttons live inside it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the root id from its own file instead of
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button found is wired to onClick; a layout that lacks a button just skips it.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Init our list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relayout of the list itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance.
		if (activityIndex == -1) {
			activityIndex = ActivityHelper.getActivityIndex(this);
		}

		// True when restoring a visible or pending track info dialog
		boolean restoringTrackInfo;
		// A saved item still waiting for info also counts as restoring, so the saved playlist is
		// then loaded with maxAge 0 instead of a day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved title is shown at once, before any service connection.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Refresh and expandability flags are restored so the menu and the spinner come back
			// as they were.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no auto-play request. Consumed by refreshAdapter or onServiceConnected, and
			// not read again when the screen is made again (as after a rotation).
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load or build only while the manager is idle; if it is already loading or expanding, its
		// broadcast will deliver the list.
		if (!Audio183165_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is worked out from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio183165_track_types, R.array.Audio183165_track_files);
			if (playlistExpandable) {
				// An expandable list gets a refresh menu item.
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless restoring track info
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

			} else {
				// Build the playlist from resources and display it in the list view
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The same name is used in startPlaylistExpand.
				playlistBuilder.name = "Audio183165/playlist_2";
				Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio183165_track_files, R.array.Audio183165_track_titles, R.array.Audio183165_track_descriptions, R.array.Audio183165_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentPlayOrder();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				// A resource-built list is shown at once; the service gets it on connect.
				playlist = resourceBuilder.build();
				refreshAdapter();
			}

		} else {
			// On a fresh start the flags are worked out again; after recreation the restored
			// values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio183165_track_types, R.array.Audio183165_track_files);
			}
			// A spinner is restarted if an expansion is still running.
			if (Audio183165_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make the volume controls control media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ad goes into the content ad layout; onDelayedAdLoad repeats this later.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);

		// The display rotation is read through WindowManager.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Colors come from the toolbar theme until onToolbarSwatchReady supplies real ones.
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
	 * fetched. onPrepareDialog fills both each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK or cancel clear the flag, so a later rotation does not reopen
								// the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				// Progress dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling cancels the running fetch, forgets the item and removes the dialog,
				// so the next showDialog(3) builds a new one; with no running fetch nothing
				// changes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Stop fetching track info
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);
	}

	/**
	 * Cancels any running info fetch and drops the pending item and the service before the
	 * activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// handled stays false for the shuffle items and for repeat items with no playlist, so the
		// superclass also sees them.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle items change mode silently: a null message means no toast.
			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Describe the currently playing, or if not playing, current item
				String shareText = "";
				// While the service holds a track, the text is "listening to" plus the now-playing
				// text, followed by the item's uri when it is shareable.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// Without a service track, the list's current item is described, and
						// describeItem already wraps it in listening_to.
						shareText = describeItem(playlist.getCurrentItem());
					}
				}
				// If we still don't have text to share, share something general
				if (shareText.length() == 0) {
					// Falls back to the screen's title when nothing else produced text.
					shareText = getString(R.string.listening_to, ActivityHelper.getActivityTitle(this, activityIndex));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		// The superclass runs only for items not handled here.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Wraps the description in the listening_to format; with no title or uri it gives "", so the
	 * caller can fall back. For example, title "Song", artist "A", year "1999" gives
	 * "Song (A, 1999)". A URL item adds " " and its uri.
	 */
	private String describeItem(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;
				// Present parts are joined with ", " inside parentheses; for example, album "B"
				// and year "2001" without an artist give "Song (B, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += item.artist;
						if (haveAlbum) {
							title += ", " + item.album;
						}
						if (haveYear) {
							title += ", " + item.year;
						}
					} else if (haveAlbum) {
						title += item.album;
						if (haveYear) {
							title += ", " + item.year;
						}
					} else if (haveYear) {
						title += item.year;
					}
					title += ")";
				}
				// A shareable item adds a space and its uri, as in "Song (A) " plus the uri.
				shareText = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else if (item.uri != null && item.uri.length() > 0) {
				shareText = item.uri;
			}
		}
		// Empty text stays empty so callers can spot it and fall back.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	/**
	 * The scroll position and player state are written on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. Dialog 2 refreshes its views; dialog 3 starts the fetch for
		// gettingTrackItem.
		if (id == 2) {
			// Track info dialog
			updateTrackInfoViews();
		} else if (id == 3) {
			// Progress dialog
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// Live streams fetch listener stats with MetadataFetchTask; other tracks read tags
				// from an asset or a remote file.
				if (item.streamType.isLive()) {
					// Getting listener statistics from the stream, unless this URL already failed
					if (isNewStreamUrl(item.uri)) {
						// The item is stored so onSaveInstanceState can save it while the fetch
						// runs.
						gettingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.TrackInfoCallback() {
							@Override
							public void onTrackInfoLoaded(ListenerStats stats) {
								showTrackInfo(item, stats);
							}

							@Override
							public void onError(String url, int code) {
								// Only these two codes keep the url. All other codes are ignored.
								if (code == MetadataFetchTask.ERROR_NO_STATS_PAGE || code == MetadataFetchTask.ERROR_NOT_STATS) {
									// For example, an ERROR_NO_STATS_PAGE for url U stores U, and
									// the next info request for U shows the dialog at once with
									// empty stats.
									lastBadStreamUrl = url;
								}
							}
						});
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					gettingTrackItem = item;
					// Shared by the asset and remote fetches. It closes the progress dialog, ends
					// the fetch and fills the fields; null tags leave artist, album and year
					// empty, which hides their rows.
					TrackTagsCallback callbacks = new TrackTagsCallback() {
						@Override
						public void onTrackInfo(TrackTags tracktags) {
							removeDialog(3);
							prepareTrackInfo();
							trackInfoTitle = item.title;
							if (tracktags != null) {
								trackInfoArtist = tracktags.artist;
								trackInfoAlbum = tracktags.album;
								trackInfoYear = tracktags.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							updateTrackInfoViews();
							showingTrackInfo = true;
							showTrackInfoViews();
							// showDialog(2) runs onPrepareDialog, which fills the views again now
							// that showingTrackInfo is true.
							showDialog(2);
						}
					};

					if (item.isAsset()) {
						// The asset is read through a file descriptor from AssetManager.openFd.
						AssetInfoTask task = new AssetInfoTask(callbacks);
						trackInfoTask = task;
						try {
							String fileId = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when it has one, for
							// example folder "a" and file "b.mp3" give "a/b.mp3". A dialog restored
							// on a new screen comes before its playlist.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileId : fileId;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										prepareTrackInfo();
										showTrackInfoViews();
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										updateTrackInfoViews();
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

					} else {
						// Non-asset tracks are read from their uri.
						RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item, for instance after the fetch was cancelled, the progress dialog is
				// removed and a toast says no info is available.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							// Dismisses dialog 3 first.
							Toast.makeText(Audio183165.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Writes the trackInfo* fields into the track info dialog's views.
	 */
	void updateTrackInfoViews() {
		// Does nothing until the dialog is showing and its view exists. The title always has text,
		// falling back to track_has_no_title.
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Each section, with its heading, divider line and text, is shown only when its field
			// is non-empty and hidden otherwise; the same pattern repeats for album, year, stream
			// stats and description.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

			// This section shows the listener statistics built by showTrackInfo and is empty for
			// non-live tracks.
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

					// The saved scroll offset is applied after layout by posting to the scroll
					// view, and only when a description is shown.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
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
	}

	/**
	 * Ends the fetch: clears the task and the pending item, and shows the info from its top.
	 */
	void prepareTrackInfo() {
		trackInfoTask = null;
		gettingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Makes the track info dialog's views visible.
	 */
	void showTrackInfoViews() {
		if (trackInfoView != null) {
			trackInfoView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isNewStreamUrl(String url) {
		// A null URL counts as not new; a URL equal to the last failed one also returns false.
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Show the track info for the selected item.
	 */
	private void showTrackInfo(final AudioItem selectedItem, final ListenerStats stats) {
		// The fetch is finished, so the task and pending item are cleared before the dialog is
		// built.
		trackInfoTask = null;
		gettingTrackItem = null;
		// Posted to the main-thread handler, so the dialogs change on the UI thread whichever
		// thread calls this.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadata;
					// Stats are shown only for a real result; the shared empty instance is
					// recognised by identity.
					if (stats != null && stats != ListenerStats.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A current song name goes below the station title after a blank line; for
						// example "Radio" and "Tune" give "Radio", a blank line, then "Tune".
						trackInfoTitle = stats.getSongTitle().length() > 0 ? selectedItem.title + lineSeparator + lineSeparator + stats.getSongTitle() : selectedItem.title;
						// online is treated as a flag: any non-zero value reads as online.
						metadata = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
								+ lineSeparator + getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ lineSeparator + getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ lineSeparator + getString(R.string.metadata_bitrate, stats.bitrate);

					} else {
						trackInfoTitle = selectedItem.title;
						metadata = "";
					}
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = selectedItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUrl(selectedItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the plain shuffle icon with the inactive tint; SHUFFLE
	 * keeps the current icon with the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode order) {
		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			switch (order) {
				case SEQUENTIAL:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the current play order of playlist and audio service.
	 */
	private void setPlayOrder(Playlist.ShuffleMode mode, String toastMessage) {
		// Set current playlist's play order
		if (playlist != null) {
			// Turning shuffle on reshuffles the local list each time; turning it off only changes
			// the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// Set the play order of the audio service's playlist
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			// The service's list is reshuffled only when there is no local list or it is not in
			// the same order as the local one.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Written under PLAYLIST_MODE with a synchronous commit, so savedPlayOrder reads the new
		// value at once.
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatModeButton == null) {
			return;
		}
		switch (mode) {
			case OFF:
				repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Set the repeat mode and save that value to prefs.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// The service and the local list both take the mode, and it is saved under REPEAT_MODE for
		// savedRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = currentPlayOrder();
				int itemId;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int itemId;
				switch (mode) {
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
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Hide 'share' button if the share feature is disabled
		if (showShareAction) {
			// The share item is always shown as an action with the share icon.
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

		// Configure the refresh button
		if (needRefreshAction) {
			// The refresh item is kept only for expandable lists; a spinner requested before the
			// menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The request code is the sound type passed to requestPermissions (1, 2 or 3); the sound is
	 * set for pendingIndex only if the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared after any result, including a denial.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Sets the track at itemIndex as ringtone, notification or alarm sound.
	 */
	private void setAsSound(int itemIndex, int settingType) {
		// External storage is accessible?
		if (isExternalStorageMounted()) {
			// Checks run in order: storage mounted, a playlist, a valid item, not a live stream,
			// and telephony for ringtones. Each failure shows a toast and stops.
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(settingType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
					// broadcast.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_TYPE", settingType);
					startService(intent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(settingType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ignores empty messages and reuses one Toast for all messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * This preference file holds shuffle and repeat; the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev455392.app656479.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the saved repeat mode. If no preferences are available, returns null.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// Defaults to OFF when nothing is saved; a stored string that is not a RepeatMode name
			// makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Get the saved play order. If no preferences are available, returns null.
	 */
	private Playlist.ShuffleMode savedPlayOrder() {
		// Defaults to SEQUENTIAL when nothing is saved.
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Return repeat mode that would be in use if user were to start audio playing.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		// The saved value wins. The playlist, the service and then OFF are used only when
		// savedRepeatMode returns null, which happens only if getPrefs returned null.
		Playlist.RepeatMode mode = savedRepeatMode();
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

	/**
	 * Return shuffle mode that would be in use if user were to start audio playing.
	 */
	private Playlist.ShuffleMode currentPlayOrder() {
		// Falls back in the same order as currentRepeatMode: saved value, playlist, service, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = savedPlayOrder();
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

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		// If recycler (list view) doesn't exist, do nothing
		if (recyclerView == null) {
			return;
		}
		// Once created, the adapter is reused and just takes the new list.
		if (recyclerView.getAdapter() != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		} else {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio183165));
		}
		// The scroll position is restored after each list change.
		restoreListPosition();
		// Auto-play waits for both a list and a service; otherwise the request stays pending for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean activePlaylistUpdated = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays if the service is stopped, or
				// paused on another playlist. A service paused on this same list keeps its track.
				if (audioService.isStopped() || audioService.isPaused() && !activePlaylistUpdated) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				// Without a specific track, track 0 plays only if autoPlayPending was set.
				if (!autoPlayPending) {
					return;
				}
				boolean activePlaylistUpdated = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !activePlaylistUpdated) {
					playTrack(0);
				}
			}
			// The request is used up whether or not anything played.
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row saved under listIndex in this activity's preferences, or row 0 when none
	 * is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for instance when no row is fully visible, is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// The player state and current track are saved alongside the scroll
						// position when a list exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when this screen's list is the same playlist as the one the service holds.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
		// telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the MEDIA_MOUNTED state counts as available; read-only storage fails.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Records that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh on restart. An EXPANDED status expands again, a SAVED one
		// reloads a file at most a day old, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio183165_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	protected void onUserLeaveHint() {
	}

	/**
	 * The track info fields and flags are saved so onCreate can reopen the dialog or restart its
	 * fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog shows; onCreate otherwise reads the
		// default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service
		if (!serviceBound && !bindPending) {
			// bindPending is set before the connection arrives, so a second onStart does not bind
			// again.
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev455392.app656479.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding is repeated only when the previous cache connection was released in onStop.
		if (!cacheBound) {
			// Started as well as bound, so a download goes on after this screen unbinds.
			Intent intent = new Intent("com.mivorio.dev455392.app656479.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only if not already registered, and onStop
		// unregisters them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev455392.app656479.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Shows the idle state at once; onServiceConnected refreshes it again once the service is
		// bound.
		refreshPlaybackUi();
	}

	/**
	 * Stops the blink, saves an expandable list unless the manager is already saving or expanding,
	 * cancels the cache sync, releases both services and all receivers, and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// A paused track's blink stops with the screen; the service connection starts it again.
		resetBlink();
		if (playlistExpandable) {
			if (!Audio183165_PlaylistManager.isSavingOrExpanding(this)) {
				requestSavePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even when the connection is still pending, because bindService was already
		// called.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next refresh look them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Start the refresh animation, or remember to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		// With no refresh item yet, the flag is kept and onCreateOptionsMenu starts the spinner
		// later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayControls(boolean showPause) {
		// The pause button shows only when asked and this list is the active one; otherwise the
		// play button shows.
		boolean show = showPause && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Both time setters look up their view lazily and cache it.
	 */
	private void setCurrentTotalTime(String formatted) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formatted);
		}
	}

	private void setCurrentTime(String formatted) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatted);
		}
	}

	private String soundTypeName(int type) {
		int typeId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeId = R.string.alarm_sound;
				break;
			default:
				// Callers in this class pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	/**
	 * statusText is updated even when no title view exists yet, so later checks and saved state
	 * still see it.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Publishes a new playlist with this screen's name, modes and owner class as the manager's
	 * current playlist, then asks the manager to expand from the four resource arrays and save to
	 * the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
	 */
	private void startPlaylistExpand() {
		Intent expandingIntent = new Intent("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio183165_PlaylistManager.class);
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.name = "Audio183165/playlist_2";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = currentPlayOrder();
		playlistBuilder.repeatMode = currentRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		// The playlist must be published before the service starts, since the manager reads it
		// from this static slot.
		Audio183165_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID", R.array.Audio183165_track_files);
		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio183165_track_titles);
		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio183165_track_descriptions);
		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio183165_track_types);
		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", "Audio183165_playlist.json");
		// Save it when finished expanding
		expandingIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The result comes back as a broadcast to PlaylistManagerReceiver.
		startService(expandingIntent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the JSON file, giving maxAgeMillis as the file's age limit; the
	 * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev455392.app656479.Audio183165.PlaylistManager.action.LOAD", null, this, Audio183165_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME", "Audio183165_playlist.json");
		loadIntent.putExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void startCacheSync() {
		// A previous run is cancelled so two syncs never change cache states at once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reads the activity's fields directly from the background thread.
		 */
		Audio183165 activity = Audio183165.this;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Nothing is synced without a list and a bound cache service; the result is then
			// false.
			if (list != null && activity.cacheService != null) {
				boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the service, the loop also handles queued downloads and playing states;
				// without it, only kept and downloaded entries are reconciled.
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the list is inactive, currentItem is AudioItem.empty(), and the active
					// && isCurrent checks below keep any row from being marked as playing.
					AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String uri = listItem.uri;
							boolean isCurrent = listItem.isSameItem(currentItem);
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.kept) {
									// A kept entry is demoted when downloads are not kept or
									// its file has vanished.
									if (!(keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setKept(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKept(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								// With auto-download on, a queued cacheable non-live item starts
								// downloading. A row still marked PLAYING or STREAMING that is not
								// the active current track becomes STOPPED.
								CacheItem.State status = cacheItem.state;
								if (autoDownload && status == CacheItem.State.QUEUED) {
									if (listItem.isCacheable() && !listItem.streamType.isLive()) {
										activity.cacheService.download(listItem.uri, false);
									}
								} else if ((status == CacheItem.State.PLAYING || status == CacheItem.State.STREAMING) && (!active || !isCurrent)) {
									activity.cacheService.setState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The active current row takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED when paused.
							if (active && isCurrent) {
								CacheItem.State newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.State.STREAMING;
									} else {
										newStatus = CacheItem.State.PLAYING;
									}
								} else {
									// A stopped service leaves the current row's state unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.State.PAUSED;
								}
								activity.cacheService.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the service, each kept entry whose file still exists and is still
					// wanted is skipped, and other kept entries lose the flag. DOWNLOADED entries
					// are kept or reset as above.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							String uri = listItem.uri;
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.kept) {
									if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setKept(uri, false);
								} else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setKept(uri, true);
									} else {
										activity.cacheService.setState(uri, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The boolean is boxed as the task's result for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the run finished uncancelled and changed at least one
		 * entry.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
