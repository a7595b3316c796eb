/*
 * An Android screen that lists a playlist of audio tracks, with play, pause, previous, next and
 * stop buttons, shuffle and repeat indicators, a seek bar and time labels. On start it binds
 * AudioService for playback and AudioCacheService for downloads, and it listens to local
 * broadcasts from those services, from the playlist manager service and from the ringtone service;
 * onStop undoes each of these. The playlist is built straight from resource arrays, or, when it is
 * expandable, Audio590103_PlaylistManager loads, expands and saves it in the background and hands
 * it back through a static slot read on the LOADED and EXPANDED broadcasts. After binding or
 * loading, this screen and the service may share one Playlist instance. Each track's context menu
 * can set a ringtone after permission checks, share, cache, play, pause, rewind or delete it, and
 * track info is fetched by background tasks and shown in managed dialogs 2 and 3.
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

public class Audio590103 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCallbacks,
		PlaylistAdapter.AdapterCallbacks, PlaylistAdapter.AdapterCacheListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it the
	 * string "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * When true, the playlist comes from the playlist manager rather than the resource arrays, and
	 * onStop saves it. It survives recreation through the "PlaylistIsExpandable" key.
	 */
	private boolean playlistExpandable;
	/**
	 * The list that the adapter shows. After onServiceConnected or attachPlaylist it can be the
	 * very instance the service holds, so index changes made here are also seen by the service.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View trackInfoView;
	private TextView titleView;
	/**
	 * Stays -1 until onCreate resolves it, and is then used to look up this screen's title for the
	 * share fallback text.
	 */
	int activityIndex = -1;
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm sound, and -1 means none
	 * is pending. This field and pendingPermissionTrack hold the choice while the permission
	 * dialog or the system settings screen is open, and both are reset to -1 once the request
	 * ends.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Both colours are replaced by applyThemeColors. The accent colour marks an active shuffle or
	 * repeat mode and the secondary colour marks an inactive one.
	 */
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * The last text given to setTrackTitle. It is saved and restored across recreation, and it is
	 * compared with the no_track string to decide whether a broadcast or the service may overwrite
	 * it.
	 */
	private String statusText;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private ServiceConnection audioServiceConnection;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time before the connection arrives. onStop unbinds if either this flag or serviceBound is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showQuickShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Toggles the current-time label while playback is paused. blinkVisible holds the state to
	 * apply on the next tick.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * The item whose info dialog 3 is fetching. It is set before showDialog(3), saved as
	 * "GettingTrackInfo", and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch for track info. It is cancelled when dialog 3 is cancelled and in
	 * onDestroy.
	 */
	CacheTrackInfoTask infoTask;
	/**
	 * True while the track info dialog 2 is open. Its OK button and cancel listener set it back to
	 * false.
	 */
	boolean showingTrackInfo;
	private Audio590103.CacheSyncTask cacheTask;
	/**
	 * The stream uri that isNewStreamUri compares against. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadStreamUrl;
	private boolean pendingFirstTrackPlay;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startRefreshWhenReady records
	 * a refresh that began before the menu existed, so onCreateOptionsMenu can show it.
	 */
	private boolean needRefreshAction;
	private boolean startRefreshWhenReady;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private int lastRotation = -1;
	// From intent
	private int autoPlayTrack = -1;

	/**
	 * The connection, flag and reference for AudioCacheService, which is bound in onStart and
	 * unbound in onStop.
	 */
	private ServiceConnection cacheServiceConnection;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi pendingTask;

	/**
	 * Contents of the track info dialog. They are kept as fields and saved in onSaveInstanceState,
	 * so that updateTrackInfoViews can fill a dialog that is rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds the two service connections and the blink runnable up front. All of them capture this
	 * activity and are reused for every bind in onStart.
	 */
	public Audio590103() {
		super();

		audioServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The service object is reached through the WeakBinder's reference. audioService
				// is null-checked below before any use.
				audioService = (AudioService) ((WeakBinder) service).reference.get();
				serviceBound = true;
				updatePlaybackUi();
				// onStop stops the blink, so the blink for a paused track resumes here when the
				// service binds again.
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}

				// Reconciles the two playlists once the service is bound. If the service already
				// holds a non-empty playlist that isSamePlaylist as this one, this activity adopts the
				// service's instance, so both share one current index and one state. If the
				// service holds nothing, it is given this playlist. If it holds a different
				// non-empty playlist, neither side changes, and the other playlist keeps its place
				// in the service.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Use the service's copy of this playlist
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setPendingAutoplay(false);

							// Associate the playlist with the adapter
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPendingAutoplay(false);
					}
					// A track index from the launching intent is played only once the service is
					// bound. It is then reset to -1, so a later reconnect does not start it again.
					int startingIndex = autoPlayTrack;
					if (startingIndex >= 0) {
						playTrack(startingIndex);

						autoPlayTrack = -1;
						pendingFirstTrackPlay = false;
					} else if (pendingFirstTrackPlay) {
						playTrack(0);

						pendingFirstTrackPlay = false;
					}
				}
				// Redraws the shuffle and repeat indicators now that the service, one of the
				// sources getShuffleMode and getRepeatMode can fall back to, is available.
				updateModeIndicators();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared. audioService keeps its reference until onDestroy.
				serviceBound = false;
			}

		};
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Loads the shared cache file first and then merges this screen's own cache file.
				// Only after both does CacheSyncTask reconcile cache states with the playlist, so
				// the sync sees the loaded entries.
				audioCacheService = (AudioCacheService) ((WeakBinder) service).reference
						.get();
				cacheBound = true;
				audioCacheService.loadCache(PlaylistAdapter.SHARED_CACHE_FILE);
				audioCacheService.startMergeLoad("Audio590103_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio590103.this;
				cacheTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// A task queued for the cache service is dropped, because the service is no longer
				// reachable.
				pendingTask = null;
			}

		};
		// Each tick hides or shows the time label and then flips blinkVisible, so successive ticks
		// alternate. Nothing happens until the label has been looked up.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
							: View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad into contentAdLayout after the base class's delayed handling.
		super.onDelayedAdLoad();
		AdManager.showAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Wires up the controls and the list, restores saved state, and obtains the playlist. A
	 * non-expandable list is built here from resources; an expandable one is requested from the
	 * playlist manager and arrives later by broadcast. Service binding waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean wasShowingInfo;
		// Fetched here because onStart registers all receivers with it, and onStart runs after
		// onCreate.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio590103_activity_title);

		// Inflates the music controls into the stub. With NO_ID, the inflated root keeps the id
		// from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Every control button uses this activity as its click listener; onClick tells them apart
		// by view id.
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
		// The result is used without a null check, so the layout set in setContentView must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (activityIndex == -1) {
			activityIndex = ActivityHelper
					.getActivityIndex(this);
		}
		// wasShowingInfo is true if the info dialog was open or a fetch was still pending at save
		// time. It decides the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingInfo;
			// Each key read here must match the key onSaveInstanceState writes for the same field.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				wasShowingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status is shown at once, before the service binds and updatePlaybackUi
			// runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startRefreshWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		} else {
			wasShowingInfo = false;
		}
		Intent intent = getIntent();
		// A screen made again (as after a rotation) does not play the intent's track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingFirstTrackPlay = false;

		// When the manager is idle, this screen decides expandability itself. When the manager is
		// busy loading or expanding, its broadcast will deliver the playlist, and playlist stays
		// null until then.
		if (!Audio590103_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not already loading or expanding so determine whether this
			// playlist is expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio590103_track_types, R.array.Audio590103_track_files);

			// An expandable list loads the saved JSON file through the manager. A max age of
			// 86,400,000 ms (60 × 60 × 24 × 1000) applies normally and 0 while track info is
			// involved.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Maximum age of the saved playlist: one day, or 0 while
				// track info is shown
				long maxAge = (showingTrackInfo || wasShowingInfo) ? 0
						: 60 * 60 * 24 * 1000L;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays,
				// takes its shuffle and repeat modes from preferences, and is shown through
				// refreshTrackList.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.name = "Audio590103/playlist_0";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio590103_track_files,
						R.array.Audio590103_track_titles,
						R.array.Audio590103_track_descriptions,
						R.array.Audio590103_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Use whatever the saved playlist was
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				refreshTrackList();
			}

		} else {
			// Only a fresh start recomputes the flags. A recreated screen keeps the values
			// restored from the bundle.
			if (savedInstanceState == null) {
				// Playlist is either loading or expanding. Set
				// needsRefreshAction
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio590103_track_types,
						R.array.Audio590103_track_files);
				playlistExpandable = needRefreshAction;
			}

			// It's expanding, so show the refresh icon
			if (Audio590103_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590103_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 means no swatch is available, so the controls' background is left unchanged
	 * and only the text colour hint is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Overridden with an empty body, so the base class's handling of this hint does not run.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Returns "audio_event": "Audio" lowercased to "audio" with "_event" appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * With a hint of -1, the accent colour is read from the toolbar theme; if there is no such
	 * theme, the accent colour keeps its current value. The secondary colour is derived from the
	 * accent through the theme, or equals it. The accent colour tints play, pause, prev, next, the
	 * title and the time labels, and the secondary colour tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int colorHint) {
		if (colorHint == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				colorHint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = colorHint;
			}
		} else {
			accentColor = colorHint;
		}
		secondaryColor = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * True only when the service is bound, a playlist is loaded, and the service's playlist
	 * isSamePlaylist as this one. UI updates and AudioServiceReceiver use it as a gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The time label is forced visible, because the blink may have stopped while the label was
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop nulls it. When this playlist is
	 * playing, the method sets the bar's range and position, the title, the times and the seek
	 * listener. Otherwise everything is reset to the idle look and the list is redrawn so its row
	 * buttons match.
	 */
	private void updatePlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no title view yet, no status, or
					// the status is the no_track text. Text set earlier by a broadcast, such as an
					// error message, is left in place.
					if (titleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						// Attempt to set track title
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					// A position of -1 means the service has none, and it is shown as 0:00.
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					setTotalTimeText(position != -1 ? FormatUtils
							.formatMillis(position) : "0:00");
					if (audioService.isPlaying()) {
						// Starts the once-per-second refresh. progressRunnable keeps posting
						// itself for as long as the service reports playing.
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				// Only drags by the user seek. The seek goes to the service only if it still plays
				// this playlist, while the time label follows the drag either way.
				progressBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekbar,
									int position, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(position);
									}
									setCurrentTimeText(FormatUtils
											.formatMillis(position));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekbar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekbar) {
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				// In the idle state there is no paused track, so any blinking stops.
				stopBlinking();

				// Make sure the play buttons are correct
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The flag is ANDed with isPlayingThisPlaylist, so playback of another playlist shows the play
	 * button here. Exactly one of the play and pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Determine whether "isPlaying" pertains to this playlist
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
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

	private void resetProgressDisplay() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Each run copies the service's position into the bar and the label, then schedules the next
	 * run one second later while the service is playing. The chain ends once the service is not
	 * playing, or once audioService or progressBar is null, as after onStop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (progressBar == null) {
				return;
			}
			int position = audioService.getPosition();
			if (position != -1) {
				progressBar.setProgress(position);
				setCurrentTimeText(FormatUtils.formatMillis(position));
			} else {
				progressBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				progressBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Builds the share text for an item. With title "T", artist "A", album "B" and year "Y" it
	 * yields "T (A, B, Y)"; with only album and year, "T (B, Y)"; with only year, "T (Y)". A
	 * shareable item gets a space and its uri appended. With no title, the uri alone is used. The
	 * result is wrapped in the listening_to string, or left empty so callers can use a fallback.
	 */
	private String buildListeningText(AudioItem item) {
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
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty text stays empty instead of being wrapped. Both share paths test for that and
		// use the screen title instead.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Asks the manager service to load the saved JSON file, subject to the max age. The answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.LOAD",
				null, this, Audio590103_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME",
				"Audio590103_playlist.json");
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The playlist goes to the manager through a static setter, not through the intent. It must be
	 * set before startService so the manager finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.SAVE",
				null, this, Audio590103_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME",
				"Audio590103_playlist.json");
		Audio590103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist shell with this screen's name, modes and owner but without calling
	 * fromResources, and gives it to the manager through the static slot. The intent carries the
	 * resource array ids and asks for a save after expanding. The result comes back as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		// Make sure expander is set up
		Intent intent = new Intent(
				"com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio590103_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio590103/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio590103_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio590103_track_files);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio590103_track_titles);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio590103_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio590103_track_types);
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.FILENAME",
				"Audio590103_playlist.json");
		intent.putExtra(
				"com.mivorio.dev455392.app656479.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * startRefreshWhenReady stays true only while no refresh menu item exists, and it is saved as
	 * StartProgressWhenActionReady in onSaveInstanceState.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady;
		// When the menu already exists, the refresh item's action view is expanded now. Otherwise
		// onCreateOptionsMenu calls this method again once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startRefreshWhenReady = startWhenReady;
	}

	/**
	 * Collapses the item if it exists, and clears the flag in either case, so a menu created later
	 * does not start the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startRefreshWhenReady = false;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without losing the track that is
	 * playing. If the service's playlist neither matches the old one nor isSamePlaylist as the new one,
	 * the method returns early and the service is left untouched.
	 */
	private void attachPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebug();
				// When the service still holds the old playlist (matches), the new one simply
				// replaces it. Otherwise the service holds another instance of the same list, and
				// its current track must be carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the playback state makes the new list report the same playing, paused or
				// stopped state as the service.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the current index on this screen's playlist. Playback starts only if the adapter has an
	 * item at that index and the service is present; the service is then given this playlist and a
	 * play intent with the index. titleView is nulled so the next setTrackTitle looks it up again.
	 * If the service is not yet bound, it is bound with the same intent, and onServiceConnected
	 * refreshes the UI.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPendingAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The preferences file where the REPEAT_MODE and PLAYLIST_MODE keys are stored.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev455392.app656479.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins. Because getSavedRepeatMode supplies OFF when the key is missing,
	 * the playlist and service fallbacks run only if the preferences object is null.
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
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary colour. SHUFFLE keeps the current
	 * drawable and tints it with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (shuffleMode) {
		case SEQUENTIAL:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view == null) {
			return;
		}
		int color;
		// OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon,
		// and ALL_TRACKS the plain icon. The tint applied at the end of the switch is the final
		// colour.
		switch (repeatMode) {
		case OFF:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		case ONE_TRACK:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * This screen's list is reshuffled on SHUFFLE. The service's list is reshuffled only if there
	 * is no playlist here or hasSameOrder reports a different order. The mode is then drawn,
	 * stored synchronously with commit, and announced in a toast only when a message is given; the
	 * options menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The mode goes to the service, to this playlist and to the preferences, so getRepeatMode
	 * returns it from now on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Uses this activity's own preferences file. A missing "listIndex" scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible and is stored as 0. The player state and current
			// track are written next to it.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Fills the info fields for a live stream. stats is compared by reference with
	 * ListenerStats.empty(). Real stats put the song title below the item title, after two line
	 * separators, and build five status lines. Artist, album and year are cleared so their rows
	 * are hidden.
	 */
	private void fillStreamTrackInfo(AudioItem item, ListenerStats stats) {
		String shoutcastText;
		if (stats != null && stats != ListenerStats.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(stats.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							stats.currentListeners, stats.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							stats.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							stats.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							stats.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs on the handler so the dialogs change on the main thread. The progress dialog 3 is
	 * removed, the fields are filled, and dialog 2 opens scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/**
	 * Package-level entry point that calls the private instance method for the given owner.
	 */
	static void showTrackInfo(Audio590103 owner, AudioItem item, ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

	/**
	 * Starts a new track info entry: the fetch is over, so the task and pending item are
	 * forgotten, and the dialog opens scrolled to the top.
	 */
	static void prepareTrackInfo(Audio590103 owner) {
		owner.infoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
	}

	/**
	 * Makes the track info dialog's view visible, scrolled to the top.
	 */
	static void showTrackInfoViews(Audio590103 owner) {
		if (owner.trackInfoView != null) {
			owner.trackInfoView.setVisibility(View.VISIBLE);
			View scrollView = owner.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.scrollTo(0, owner.trackInfoScrollY);
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadStreamUrl. onPrepareDialog fetches stream
	 * stats only when this holds.
	 */
	private boolean isNewStreamUri(String uri) {
		return uri != null && !uri.equals(lastBadStreamUrl);
	}

	/**
	 * False while the cache service is unbound or the name is empty. Otherwise it checks the
	 * service's path on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The list position is stored on every pause, so restoreListPosition can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The adapter is created once, with this activity as its click, context menu, adapter and
	 * cache listener, and later calls only swap its playlist. Any autoplay then runs only with
	 * both a playlist and a service.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this, playlist, R.layout.audio_list_row_audio590103));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only if the service is stopped, or is paused on a different
				// playlist. A pause on this same playlist is left alone. autoPlayTrack is cleared
				// in either case.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingFirstTrackPlay) {
					return;
				}
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
			}
			pendingFirstTrackPlay = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * info) and its item id holds the track index. onContextItemSelected reads both back.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone is offered only when hasTelephony reports a phone radio.
		if (showRingtoneMenu && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationMenu) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmMenu) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showQuickShareMenu) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play gives the service this playlist again and plays its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev455392.app656479.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list, it moves to the previous track itself. Otherwise
			// only the local index moves and the list is redrawn, and nothing starts playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast each time.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for an expandable list. A refresh requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
		if (shuffleParent != null) {
			SubMenu shuffleMenu = shuffleParent.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffleMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
		if (repeatParent != null) {
			SubMenu repeatMenu = repeatParent.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatMenu.findItem(resId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle items leave rc false, so they also reach
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
				         this, audioService.getClass());
				startService(stopIntent);
			}
			rc = true;
			break;
		// No playing item to go to
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			rc = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			rc = true;
			break;
		// The share text comes from the service's now-playing text plus the item's uri if it is
		// shareable; otherwise from this list's current item; and as a last resort from this
		// screen's title.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						ActivityHelper.getActivityTitle(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			rc = true;
			break;
		default:
			break;
		}
		if (rc) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The item id carries the track index and the group id carries the action, as set in
	 * populateContextMenu. Handled groups return true even when their conditions fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// The sound groups first need write-settings access, on Android 6 and later, and then
		// storage permission, which setSoundWithPermission checks. The same code 1, 2 or 3 flows
		// through both steps.
		case 1: // Ringtone
			if (showRingtoneMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, track);
				} else {
					requestWriteSettingsPermission(1, track);
				}
			}
			break;
		case 2: // Notification sound
			if (showNotificationMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, track);
				} else {
					requestWriteSettingsPermission(2, track);
				}
			}
			break;
		case 3: // Alarm sound
			if (showAlarmMenu) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, track);
				} else {
					requestWriteSettingsPermission(3, track);
				}
			}
			break;
		case 4: // Quick share
			if (showQuickShareMenu) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						String shareText = buildListeningText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									ActivityHelper.getActivityTitle(this, activityIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6: // Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Only cacheable items that are not live streams qualify. A play intent for this track,
		// together with a pending load intent for the playlist file, is wrapped in a PendingIntent
		// and handed to the cache service: directly when bound, or inside a DOWNLOAD intent when
		// not.
		case PlaylistAdapter.GROUP_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						// Every PendingIntent gets its own request code from
						// RequestCodes.next(). PendingIntents that differ only in extras are
						// treated as the same by the platform, so a shared code would let a later
						// cache-and-play overwrite an earlier one.
						int pendingIntentId = RequestCodes.next();

						// Start caching the item and play it when ready
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev455392.app656479.audio.action.PLAY",
								null,
								this, AudioService.class);

						playIntent
								.putExtra(
										"com.mivorio.dev455392.app656479.extra.TRACK_INDEX",
										track);
						playIntent
								.putExtra(
										"com.mivorio.dev455392.app656479.extra.PLAYER_TYPE",
										0);
						if (pl != null) {
							playIntent
									.putExtra(
											"com.mivorio.dev455392.app656479.extra.PLAYLIST_ID",
											pl.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev455392.app656479.extra.PLAYLIST_MANAGER_PREFIX",
								Audio590103_PlaylistManager
										.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent
									.putExtra(
											"com.mivorio.dev455392.app656479.extra.TITLE",
											title);
						}

						// RequestCodes.next() is called again here, so the load intent gets a
						// different request code from the play intent.
						Intent loadIntent = Audio590103_PlaylistManager
								.createLoadIntent(this, "Audio590103_playlist.json");
						playIntent
								.putExtra(
										"com.mivorio.dev455392.app656479.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(),
												loadIntent, 0));
						PendingIntent pending = PendingIntent
								.getService(this, pendingIntentId, playIntent, 0);
						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true, pending);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent
										.putExtra(
												"com.mivorio.dev455392.app656479.extra.FROM_URI",
												audioItem.uri);
								cacheIntent
										.putExtra(
												"com.mivorio.dev455392.app656479.extra.AUTOPLAY",
												true);
								cacheIntent
										.putExtra(
												"com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT",
												pending);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Queues a plain download with no autoplay, through the bound service or through a
		// DOWNLOAD intent.
		case PlaylistAdapter.GROUP_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					if (audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent
									.putExtra(
											"com.mivorio.dev455392.app656479.extra.FROM_URI",
											audioItem.uri);
							cacheIntent
									.putExtra(
											"com.mivorio.dev455392.app656479.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;
		// Cancelling works only while the cache service is bound.
		case PlaylistAdapter.GROUP_CANCEL_CACHING:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case PlaylistAdapter.GROUP_STREAM:
		case PlaylistAdapter.GROUP_PLAY:
			playTrack(track);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Acts only if the service plays this playlist and the chosen track is its current one.
		// Otherwise the choice is ignored.
		case PlaylistAdapter.GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					if (playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setPendingAutoplay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						        this, audioService.getClass());
						startService(pauseIntent);
						break;
					}
				}
			}
			break;
		case PlaylistAdapter.GROUP_STOP:
			if (audioService != null && playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					if (playlist.isCurrentIndex(track)) {
						audioService.startIndex = 0;
						audioService.setPendingAutoplay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
						        this, audioService.getClass());
						startService(stopIntent);
						break;
					}
				}
			}
			break;
		case PlaylistAdapter.GROUP_REWIND:
			if (audioService != null && playlist != null) {
				boolean updateTrack = false;
				Playlist servicePlaylist = audioService.getPlaylist();
				// For the current track, the service seeks to 0 and the cached progress is reset.
				// For any other track, only the cached progress is reset, and only while the cache
				// service is bound. The list is redrawn if anything changed.
				if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(track)) {
					updateTrack = true;
					audioService.startIndex = 0;
					audioService.setPendingAutoplay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(track), 0);
					}
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemKey(track), 0);
					updateTrack = true;
				}
				if (updateTrack) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the item's cached file, through the bound service or through a DELETE intent.
		case PlaylistAdapter.GROUP_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(track);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						Intent deleteIntent = new Intent(
								"com.mivorio.dev455392.app656479.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						deleteIntent
								.putExtra(
										"com.mivorio.dev455392.app656479.extra.FROM_URI",
										audioItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The scroll offset is read only while dialog 2 is open. Otherwise no "TrackInfoScrollY" is
	 * written, and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(android.os.Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo
				);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startRefreshWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the audio service unless it is already bound or a bind is pending.
		// onServiceConnected then finishes the setup.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev455392.app656479.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.mivorio.dev455392.app656479.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download outlives this screen.
		Intent cacheIntent = new Intent(
				"com.mivorio.dev455392.app656479.AudioCache.action.START",
				null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Register broadcast receivers for AudioService, ringtone and
		// playlist manager events
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// nulls the field, so every start registers it again exactly once.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev455392.app656479.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev455392.app656479.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Draws with whatever audioService currently holds; onServiceConnected draws again once
		// the service binds.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in the same layers: blinking, the playlist save, the sync task, the audio
	 * binding, the four receivers and the cache binding. Nulling progressBar ends the
	 * progressRunnable chain.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// A paused track's blink stops with the screen; the service connection starts it again.
		stopBlinking();
		// Saves only an expandable list, and only while the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Audio590103_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Unbound without a check, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * For an expandable list, an EXPANDED status runs a new expansion, and a SAVED status reloads
	 * the file with a max age of 86,400,000 ms (60 × 60 × 1000 × 24). Any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio590103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 1000 * 24L);
			}
		}
	}

	/**
	 * Runs off the main thread and reconciles the cache service's entries with every track in the
	 * playlist, reading the activity's fields directly. Its result tells onPostExecute whether the
	 * list must be redrawn. The loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio590103 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepDownloads = CacheSettings.isKeepDownloadsEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the service bound, playback states are also synced. Without it, only the
				// kept and downloaded flags are.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int track = 0; track < count && !isCancelled(); ++track) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem
									.isSameItem(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// A kept entry loses its kept flag unless downloads are kept and
								// the file still exists. A downloaded entry that is not kept
								// becomes kept under the same test, or is otherwise reset to NONE.
								if (item.kept) {
									// Drop the kept flag unless downloads are
									// kept and the cached file still exists
									if (!(keepDownloads && activity.cachedFileExists(item.fileName))) {
										activity.audioCacheService.setKept(uri, false);
										changed = true;
									}
								} else if (item.state == CacheItem.State.DOWNLOADED) {
									if (keepDownloads && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setKept(uri, true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.State.NONE);
									}
									changed = true;
								}
								// A QUEUED entry is downloaded when auto download is on. A PLAYING
								// or STREAMING entry that is not the service's current track of
								// this playlist is set to STOPPED.
								CacheItem.State state = item.state;
								if (autoDownload
										&& state == CacheItem.State.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.streamType.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false);
									}
								} else if ((state == CacheItem.State.PLAYING
										|| state == CacheItem.State.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									// The playlist is not the same or not the
									// current item. Reset state.
									activity.audioCacheService.setState(uri,
											CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The service's current track of this playlist takes the service's
							// state: STREAMING or PLAYING while playing, or PAUSED.
							if (isCurrentPlaylist && isCurrentTrack) {
								// Track state only if the current track is the
								// current item
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri,
												CacheItem.State.STREAMING);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.State.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri,
											CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same kept and downloaded rules as above, without any playback states.
					int count = activity.playlist.size();
					for (int track = 0; track < count && !isCancelled(); ++track) {
						AudioItem audioItem = activity.playlist.getItem(track);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.kept) {
									if (keepDownloads && activity.cachedFileExists(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setKept(uri, false);
								} else {
									if (item.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (keepDownloads && activity.cachedFileExists(item.fileName)) {
										activity.audioCacheService.setKept(uri, true);
									} else {
										activity.audioCacheService.setState(uri,
												CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only if the task was not cancelled and some entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev455392.app656479.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev455392.app656479.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev455392.app656479.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
				// name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// While preparing, the pause button shows and the position resets, and the title
				// takes the service's now-playing text.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// On stop, the title is cleared to "" unless it already shows the no_track text.
				case Stopped:
					resetProgressDisplay();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev455392.app656479.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (progressBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev455392.app656479.extra.SEEK_POSITION",
									0);
					progressBar.setProgress(position);
					setCurrentTimeText(FormatUtils
							.formatMillis(position));
				}
			} else if ("com.mivorio.dev455392.app656479.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev455392.app656479.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. If the service is stopped and the current status is
				// something other than no_track, the title is cleared instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev455392.app656479.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev455392.app656479.broadcast.ERROR"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev455392.app656479.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Takes in the results of the playlist manager. LOADED and EXPANDED replace this screen's
	 * playlist with the one from the manager's static slot, keeping the current repeat and shuffle
	 * modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldUpdateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced. The service is not updated when it is
				// unbound or holds a non-null playlist that is not the same as this one. A service
				// with a null playlist is updated.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					shouldUpdateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio590103_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist == null) {
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// attachPlaylist carries the service's track over before the list is shown. The
				// loaded list is then saved back, and the service receives it if the check above
				// allowed that.
				attachPlaylist(playlist);
				refreshTrackList();
				updateModeIndicators();
				savePlaylist();

				if (shouldUpdateService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
				}
				updatePlaybackUi();
				if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			} else if ("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no saved list can be loaded, the list is built again from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// One or more track lists expanded. Refresh track list
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					shouldUpdateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio590103_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshTrackList();
					updateModeIndicators();

					if (shouldUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even if the manager's slot was empty.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev455392.app656479.Audio590103.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev455392.app656479.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws if STATUS is not a PlaylistStatus name. Only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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
	 * Dialog 2 shows track info, and its view is kept in trackInfoView for updateTrackInfoViews.
	 * Dialog 3 is the indeterminate progress shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialoginterface, int value) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3: // Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface paramDialogInterface) {
							// Cancelling the progress dialog stops a running fetch and removes
							// dialog 3, so the next showDialog(3) builds a new one.
							if (infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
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

	/**
	 * Dialog 2 is refilled from the saved fields. Preparing dialog 3 starts a new fetch each time
	 * it opens, and the fetch's listener then switches to dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			updateTrackInfoViews(this);
			break;
		case 3:
			// With no pending item, as after a restore, the progress dialog is removed and an error
			// toast shown on a posted runnable, once the show call has returned.
			if (pendingTrackItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorToast(this));
				}
				return;
			}

			// Live streams fetch listener stats only when the uri differs from lastBadStreamUrl.
			// Otherwise info is shown with empty stats.
			if (pendingTrackItem.streamType.isLive()) {
				if (isNewStreamUri(pendingTrackItem.uri)) {
					final AudioItem audioItem = pendingTrackItem;
					TrackInfoLoadListener resultProcessor = new TrackInfoLoadListener(
							this, audioItem);
					MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultProcessor);
					infoTask = metadataFetchTask;
					metadataFetchTask.execute(new String[] { audioItem.uri });
				} else {
					// Show track info without getting stream stats
					showTrackInfo(pendingTrackItem, ListenerStats.empty());
				}
			} else {
				final AudioItem audioItem = pendingTrackItem;
				final TrackTagsListener audioInfoResultProcessor = new TrackTagsListener(
						this, audioItem);
				// Asset tracks are opened from the app's assets, prefixed with the playlist's
				// folder when one is set; folder "music" and uri "a.mp3" give "music/a.mp3".
				if (audioItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(
							audioInfoResultProcessor);
					infoTask = assetInfoTask;
					try {
						String uri = audioItem.uri;
						String assetFolder;
						if (playlist != null && (assetFolder = playlist.folder) != null
								&& !"".equals(assetFolder)) {
							uri = assetFolder + "/" + uri;
						}
						assetInfoTask
								.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException e) {
						// If the asset cannot be opened, the fetch is abandoned and
						// TrackInfoFallback is posted to the handler instead.
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new TrackInfoFallback(this, audioItem));
						}
					}
				} else {
					// Tracks that are neither live nor assets are read by RemoteMetadataTask from
					// their uri.
					RemoteMetadataTask remoteInfoTask = new RemoteMetadataTask(
							audioInfoResultProcessor);
					infoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { audioItem.uri });
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Writes the trackInfo* fields into the views of the track info dialog; empty fields hide
	 * their rows. Does nothing before the dialog view exists.
	 */
	static void updateTrackInfoViews(Audio590103 owner) {
		View trackInfoView = owner.trackInfoView;
		if (trackInfoView == null) {
			return;
		}
		String trackInfoTitle = owner.trackInfoTitle;
		String trackInfoArtist = owner.trackInfoArtist;
		String trackInfoAlbum = owner.trackInfoAlbum;
		String trackInfoYear = owner.trackInfoYear;
		String trackInfoShoutcast = owner.trackInfoShoutcast;
		String trackInfoDescription = owner.trackInfoDescription;

		TextView label = (TextView) trackInfoView
				.findViewById(R.id.title_text);
		// An empty or null title shows the track_has_no_title text. Every later field hides its
		// heading, line and label when it is empty.
		if (label != null) {
			label.setText(trackInfoTitle != null
					&& trackInfoTitle.length() > 0 ? trackInfoTitle
					: owner.getString(R.string.track_has_no_title));
		}

		View artistHeading = trackInfoView
				.findViewById(R.id.artist_heading);
		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		label = (TextView) trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (label != null) {
				label.setText(trackInfoArtist);
				label.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}

		View albumHeading = trackInfoView
				.findViewById(R.id.album_heading);
		View albumLine = trackInfoView.findViewById(R.id.album_line);
		label = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.VISIBLE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.VISIBLE);
			}
			if (label != null) {
				label.setText(trackInfoAlbum);
				label.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) {
				albumHeading.setVisibility(View.GONE);
			}
			if (albumLine != null) {
				albumLine.setVisibility(View.GONE);
			}
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}

		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		View yearLine = trackInfoView.findViewById(R.id.year_line);
		label = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.VISIBLE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.VISIBLE);
			}
			if (label != null) {
				label.setText(trackInfoYear);
				label.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) {
				yearHeading.setVisibility(View.GONE);
			}
			if (yearLine != null) {
				yearLine.setVisibility(View.GONE);
			}
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}

		View shoutCastHeading = trackInfoView
				.findViewById(R.id.shoutcast_heading);
		View shoutCastLine = trackInfoView
				.findViewById(R.id.shoutcast_line);
		label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutCastHeading != null) {
				shoutCastHeading.setVisibility(View.VISIBLE);
			}
			if (shoutCastLine != null) {
				shoutCastLine.setVisibility(View.VISIBLE);
			}
			if (label != null) {
				label.setText(trackInfoShoutcast);
				label.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutCastHeading != null) {
				shoutCastHeading.setVisibility(View.GONE);
			}
			if (shoutCastLine != null) {
				shoutCastLine.setVisibility(View.GONE);
			}
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}

		View descriptionHeading = trackInfoView
				.findViewById(R.id.description_heading);
		View descriptionLine = trackInfoView
				.findViewById(R.id.description_line);
		label = (TextView) trackInfoView
				.findViewById(R.id.description_text);
		if (trackInfoDescription != null
				&& trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) {
				descriptionHeading.setVisibility(View.VISIBLE);
			}
			if (descriptionLine != null) {
				descriptionLine.setVisibility(View.VISIBLE);
			}
			if (label != null) {
				label.setText(trackInfoDescription);
				label.setVisibility(View.VISIBLE);
				final ScrollView scrollView = (ScrollView) trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the restored scroll offset applies after the new text has been
					// laid out.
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
			if (label != null) {
				label.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Counts telephony as present when the manager is null, so only a reported PHONE_TYPE_NONE
	 * hides ringtone options.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the item
	 * is not a live stream, and that a ringtone is wanted only where telephony exists. Then
	 * SetRingtoneService receives the item, the playlist's folder and the sound type.
	 */
	private void setAsSound(int track, int soundType) {
		if (!isStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(track)) {
				audioItem = playlist.getItem(track);
			}
			if (audioItem != null) {
				if (audioItem.streamType.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeLabel(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() &&
						soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				intent.putExtra(
						"com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra(
						"com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_TYPE",
						soundType);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants. Every caller in this
	 * class passes one of those three.
	 */
	private String getSoundTypeLabel(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * The sound code 1, 2 or 3 is also the permission request code, so onRequestPermissionsResult
	 * maps the answer back to the sound type. With storage permission already granted, the sound
	 * is set at once and the pending fields are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Android 6: Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio590103.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: // Ringtone
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification sound
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm sound
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * One listener serves both buttons and branches on the button code it receives.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener behavesAsOk,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(
				this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, behavesAsOk)
				.setNegativeButton(android.R.string.cancel, behavesAsOk)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Before Android 6 this access is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The positive button opens the system screen for granting write-settings access to this
	 * package, with request code 50. onActivityResult picks up the stored request and track when
	 * the user returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev455392.app656479"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: // Write settings returned
				if (canWriteSettings()) {
					// Continues to the storage permission step with the choice stored before the
					// settings screen opened.
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A granted answer for code 1, 2 or 3 sets the sound for the stored track. The pending fields
	 * are cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // Ringtone
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Notification sound
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm sound
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * A single Toast is reused with its text replaced, and empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
}
