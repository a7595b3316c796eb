/*
 * Keeps an in-memory map of audio download states for the active cache file, starts downloads
 * through FileDownloader, and persists or restores that map through AudioCacheSaver and
 * AudioCacheLoader, all driven by intents and local broadcasts. Clients reach it either by
 * binding, which returns the AudioCacheApi, or by start intents handled in onStartCommand. The
 * receivers registered in onCreate take the workers' broadcasts, update currentCache, re-broadcast
 * results to the app and keep activeNotificationCount in step with the foreground notification.
 * Shared state is currentCache, currentFileName and the static cacheRegistry, which maps cache
 * file names to their AudioCacheMap and is also read by other classes through getCacheMap.
 * onCreate must run before anything broadcasts, because every broadcast goes through
 * localBroadcastManager.
 */
package com.mivorio.dev455392.app656479;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Extra names used both on the intents sent to FileDownloader, AudioCacheLoader,
     * AudioCacheSaver and AudioCacheUpdater and when reading their broadcasts in the receivers
     * below. A name changed here no longer matches what the other side puts or reads.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev455392.app656479.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev455392.app656479.extra.FILE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev455392.app656479.extra.FILENAME";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app656479.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev455392.app656479.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev455392.app656479.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_KEY = "com.mivorio.dev455392.app656479.extra.KEY";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app656479.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app656479.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app656479.extra.ACCEPT_HEADER";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app656479.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app656479.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev455392.app656479.extra.MERGE_AND_DELETE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app656479.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app656479.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev455392.app656479.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev455392.app656479.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PATH = "com.mivorio.dev455392.app656479.extra.PATH";

    /**
     * Assigned only in onCreate. Every broadcast helper, cacheStatusListener and the receiver
     * registration go through it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Used by the PROGRESS handler to re-post the foreground notification under the same id, which
     * updates it in place rather than adding a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then reused, so text and progress set by one
     * caller remain on the builder for the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download request sent to FileDownloader and lowered as downloads end.
     * Foreground ends when it reaches zero.
     */
    private int activeNotificationCount;
    /**
     * Keys handed to FileDownloader whose download has not yet ended. The receivers set it back to
     * null once it empties, and addPendingDownload creates it again on demand, so null means "no
     * pending downloads".
     */
    private Set<String> pendingDownloads;

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are accepted but do nothing beyond
     * starting the service.
     */
    private static final String ACTION_START = "com.mivorio.dev455392.app656479.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev455392.app656479.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev455392.app656479.AudioCache.action.DELETE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev455392.app656479.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev455392.app656479.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev455392.app656479.AudioCache.action.SET_ITEM";
    /**
     * Actions this service broadcasts to the rest of the app through localBroadcastManager, all
     * with CATEGORY_DEFAULT.
     */
    private static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev455392.app656479.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev455392.app656479.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_DELETED = "com.mivorio.dev455392.app656479.AudioCache.broadcast.DELETED";
    private static final String ACTION_LOADED = "com.mivorio.dev455392.app656479.AudioCache.broadcast.LOADED";
    private static final String ACTION_SAVED = "com.mivorio.dev455392.app656479.AudioCache.broadcast.SAVED";
    private static final String ACTION_STATUS_CHANGE = "com.mivorio.dev455392.app656479.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_ERROR = "com.mivorio.dev455392.app656479.AudioCache.broadcast.ERROR";
    private static final String ACTION_CANCELLED = "com.mivorio.dev455392.app656479.AudioCache.broadcast.CANCELLED";

    /**
     * Replies from AudioCacheSaver that AudioCacheSaverReceiver matches against savingFileName.
     */
    private static final String ACTION_AUDIO_CACHE_SAVER_SAVED = "com.mivorio.dev455392.app656479.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_AUDIO_CACHE_SAVER_CANCELLED = "com.mivorio.dev455392.app656479.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_AUDIO_CACHE_SAVER_ERROR = "com.mivorio.dev455392.app656479.AudioCacheSaver.broadcast.ERROR";

    /**
     * Name of the cache file whose map is currentCache. An empty value means no file has been
     * chosen yet; loadCache treats that case as a merge of the unnamed map into the chosen one.
     */
    private String currentFileName = "";
    /**
     * Cache file whose save is in flight, or empty. startSaver drops a second request for the same
     * name, and the saver receiver only acts on replies that carry this name.
     */
    private String savingFileName;
    /**
     * Cache file whose load is in flight, or empty. startLoader drops a second request for the
     * same name, and the loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * File to load once the running save ends. Each saver reply (saved, cancelled or error) starts
     * it through startLoader and clears it. startLoader and the non-merge LOADED handler also
     * clear it when they reach that same name.
     */
    private String pendingFileName = "";

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;
    
    /**
     * Static, so it outlives each service instance and keeps its maps across service restarts.
     * registerCache creates it lazily as a ConcurrentHashMap, and getCacheMap returns null while
     * it is still null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    
    /**
     * Set to null only in onDestroy. Every API method checks for null first and then returns a
     * neutral value instead of delegating.
     */
    private AudioCacheMap currentCache;
    /**
     * Optional outside listener that cacheStatusListener calls after broadcasting each status
     * change, when it is non-null.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Stamped by cacheStatusListener and by the loader receiver on each load or merge.
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFileName. A cancelled or
     * failed save leaves it unchanged, so the changes still count as unsaved.
     */
    private long lastSaveTime;

    /*
        Constructor
     */
    
    public AudioCacheService() {
        // Instance field initializers run before this body, so deleteListener is already set here.
        // The status listener is attached in onCreate, so status changes made before onCreate are
        // not broadcast.
        this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
    }

    /*
        AudioCacheApi methods
     */
    
    public CacheItem getCacheItem(String key) {
        // Like every accessor below, this delegates to currentCache and falls back to a neutral
        // value (an empty item, NONE, -1, false or "") once onDestroy has cleared the cache.
        return (this.currentCache != null) ?
            this.currentCache.getCacheItem(key) :
            CacheItem.empty();
    }

    @Override
    public CacheItem.State getState(String key) {
        return (this.currentCache != null) ?
            this.currentCache.getState(key) :
            CacheItem.State.NONE;
    }

    public void setState(String key, CacheItem.State state) {
        if (this.currentCache != null) {
            this.currentCache.setState(key, state);
        }
    }
    
    @Override
    public int getProgress(String key) {
        // -1 is the "no progress" result while no cache is present.
        return (this.currentCache != null) ?
            this.currentCache.getProgress(key) :
            -1;
    }

    public void setProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    /**
     * Updates progress and state together in one call on the map.
     */
    public void setProgressAndState(String key, int progress, CacheItem.State state) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndState(key, progress, state);
        }
    }
    
    public boolean hasEntry(String key) {
        return (this.currentCache != null) ?
            this.currentCache.hasEntry(key) :
            false;
    }

    public boolean isCached(String key) {
        return (this.currentCache != null) ?
            this.currentCache.isCached(key) :
            false;
    }

    public String getCacheDirectory() {
        return (this.currentCache != null) ?
            this.currentCache.getCacheDirectory() :
            "";
    }

    public String getFilePath(String key) {
        return (this.currentCache != null) ?
            this.currentCache.getFilePath(key):
            "";
    }

    public String getTempFilePath(String key) {
        return (this.currentCache != null) ?
            this.currentCache.getTempFilePath(key):
            "";
    }

    public void setKept(String key, boolean kept) {
        if (this.currentCache != null) {
            this.currentCache.setKept(key, kept);
        }
    }

    /**
     * Never skips the cached-file check, never overwrites, and passes no PendingIntent. Autoplay
     * therefore only sets the extra that FileDownloader echoes back.
     */
    public boolean download(String key, boolean autoplay) {
        return this.startDownload(key, false, autoplay, null);
    }
    
    /**
     * Returns true when the key is already pending, when a cached file already exists, or when a
     * download was queued. Returns false for a null or empty key, a missing cache, or storage that
     * CacheSettings reports as not writable; in those cases no state changes.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A repeat request for a key that is still downloading returns here. This keeps it from
        // raising activeNotificationCount a second time for the same download.
        if (this.isPendingDownload(key)) {
            return true;
        }

        if ((this.currentCache != null)
        && (key != null)
        && (key.length() > 0)) {
            // Shortcut only when the map marks the key cached and its file is really on disk.
            // Example: after a delete outside the app, isCached is true but exists() is false, so
            // the code falls through and downloads again.
            if (!overwrite && this.currentCache.isCached(key)) {
                String filePath = this.currentCache.getFilePath(key);
                File cachedFile = new File(filePath);
                if (cachedFile.exists()) {
                    this.currentCache.setState(key, CacheItem.State.READY);
                    broadcastAlreadyInCache(key, filePath);
                    return true;
                }
            }

            // The QUEUED state is set before any worker is started, so listeners see the queue
            // entry even before FileDownloader reports DOWNLOADING.
            if (CacheSettings.isStorageWritable()) {
                this.currentCache.setState(key, CacheItem.State.QUEUED);
    
                File directory = new File(this.currentCache.getCacheDirectory());
                // The mkdirs result is not checked. It also returns false when the directory
                // already exists, which is the usual case after the first download.
                directory.mkdirs();
    
                // The temp path is recorded on the item, while TO_PATH below carries the final
                // file path from getFilePath.
                String tempPath = this.currentCache.allocateTempFile(key);
                this.currentCache.setTempFilePath(key, tempPath);
                
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(EXTRA_TO_PATH, this.currentCache.getFilePath(key));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the cache file that is active right now.
                // FileDownloaderReceiver compares this tag with currentFileName to tell whether a
                // reply belongs to the active map, even if the user has switched files in the
                // meantime.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // FileDownloader always receives false here. The overwrite argument only decides
                // whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
    
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                // Every download sent raises activeNotificationCount here. The receivers lower it
                // as downloads end and leave foreground when it reaches zero.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // Foreground is entered just before the downloader is started. Each sent download
                // is matched by one decrement in a downloader or updater receiver.
                startService(downloadIntent);

                addPendingDownload(key);
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true as soon as the checks pass and the deletion is under way, not when the file is
     * gone. The outcome arrives later as a DELETED or ERROR broadcast. It returns false for a null
     * or empty key, a missing cache, unwritable storage, or a key that is not cached.
     */
    public boolean deleteCache(final String key) {
        if ((this.currentCache != null)
        && (key != null)
        && (key.length() > 0)
        && CacheSettings.isStorageWritable()
        && this.currentCache.isCached(key)) {
            final String path = this.currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            if (success) {
                                AudioCacheService.this.currentCache.setKept(key, false);
                                AudioCacheService.this.currentCache.setState(key, CacheItem.State.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                            }
                            else {
                                AudioCacheService.this.broadcastErrorMessage(
                                    key,
                                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    }))
                    .execute(path);
                }
                else {
                    // The file is already gone, so the item gets the same reset as a successful
                    // delete, but no DELETED broadcast is sent.
                    this.currentCache.setKept(key, false);
                    this.currentCache.setState(key, CacheItem.State.READY);
                }
            }
            
            return true;
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; other states are ignored. The state is not
     * changed here. It becomes CANCELLED when FileDownloader answers with its CANCELLED broadcast
     * and FileDownloaderReceiver handles it.
     */
    public void cancelDownload(String key) {
        if ((this.currentCache != null)
                && (key != null)
                && (key.length() > 0)) {
            CacheItem.State state = this.currentCache.getState(key);
            if (state == CacheItem.State.QUEUED
            || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.mivorio.dev455392.app656479.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class
                );
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // The cache filename and key are sent along so the downloader's CANCELLED reply
                // carries them back. The receiver needs them to match the reply to the current
                // map.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, this.currentFileName);

                this.startService(intent);
            }
        }
    }

    /**
     * Calls filename.length() first, so the argument must not be null. Names that are empty,
     * already marked not found in preferences, or equal to the current file are skipped. The
     * result arrives in the merge path of AudioCacheLoaderReceiver.
     */
    public void startMergeLoad(String filename) {
        if ((filename.length() > 0)
        && !isMarkedNotFound(this, filename)
        && !filename.equals(this.currentFileName)) {
            // Load the other cache file so it can be merged into the current one and deleted
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
        }
    }
    
    /**
     * Switching files saves the current map first, unless no file is current yet. Example:
     * currentFileName is "" and loadCache("a") is called; force becomes true, so if a map for "a"
     * is registered, the unnamed in-memory map is merged into it.
     */
    public void loadCache(String filename) {
        if (filename.length() > 0) {
            boolean force = false;
            if (this.currentCache != null) {
                // Re-loading the active name does nothing, so it neither triggers a save nor
                // restarts the loader.
                if (filename.equals(this.currentFileName)) {
                    // Already loaded - return
                    return;
                }
    
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    force = true;
                }
                else {
                    // Save current file cache before loading another
                    this.saveCurrentCache();
                }
            }

            // The saver started by saveCurrentCache above runs on its own. setCurrentFile switches
            // currentFileName right away and does not wait for the save to end.
            this.setCurrentFile(filename, force);
        }
    }

    /*
        Implementation
     */
    
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorMessage(
                    key,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Attached to currentCache in onCreate, setCurrentFile and the merge path. Stamping
     * lastChangeTime first is what later makes hasPendingChanges true, so that saveIfChanged
     * writes the map after downloads end or when the service is destroyed.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            // Broadcast
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by enum name, so receivers parse it back with
            // CacheItem.State.valueOf. Renaming a constant changes what listeners receive.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // Inform our listener, if any
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Reads the flag from a private preferences file named after this class's simple name, under
     * the key "notfound_" plus the filename. It returns false for a null or empty name.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean markedAsNotFound = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE
            );
            if (prefs != null) {
                markedAsNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return markedAsNotFound;
    }

    /**
     * Writes the same "notfound_" key that isMarkedNotFound reads. apply() writes asynchronously,
     * but later reads through the same SharedPreferences object already see the new value.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * If no map is registered under the name, an empty one is registered and made current right
     * away and the loader is started. The loader's LOADED reply then calls back here with
     * mergeExisting true. Otherwise the registered map is reused, with its listeners attached
     * again because a map kept in the static registry may have had them cleared by an earlier
     * instance's onDestroy.
     */
    private void setCurrentFile(String filename, boolean mergeExisting) {
        AudioCacheMap nextCache = getCacheMap(filename);
        if (nextCache == null) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCache(filename, this.currentCache);

            // Cache might exist that we haven't loaded
            this.startLoader(filename);
        }
        else {
            nextCache.deleteListener = this.deleteListener;
            nextCache.statusListener = this.cacheStatusListener;
            // The merge is skipped when both are the same map. This matters for the LOADED
            // callback, where the map registered above is usually the current one already.
            if (mergeExisting && (this.currentCache != null) && (nextCache != this.currentCache)) {
                nextCache.mergeFrom(this.currentCache);
            }

            this.currentCache = nextCache;
        }

        // Set in both branches after the map switch, so currentCache and currentFileName always
        // change together.
        this.currentFileName = filename;
    }

    /**
     * A null map removes the entry. A null or empty key is ignored, so a map can never be
     * registered under an unnamed file.
     */
    public static void registerCache(String key, AudioCacheMap map) {
        if ((key != null) && (key.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheRegistry.put(key, map);
            }
            else {
                cacheRegistry.remove(key);
            }
        }
    }
    
    /*
        Override methods
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a WeakBinder built around this service as AudioCacheApi and call
        // its methods directly.
        return new WeakBinder<AudioCacheApi>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Called when all clients have disconnected from a particular interface published by the service.
        // Returning true here means that we want onRebind(Intent) to be called for any additional
        // clients who connect.
        return true;
    }
    
    /**
     * The order matters: localBroadcastManager must exist before any receiver registers. The
     * channel id "audio_cache" must equal the id used in getNotificationBuilder, or the foreground
     * notification has no channel on Android O and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            NotificationChannel downloadChannel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            
            notificationManager.createNotificationChannel(downloadChannel);
        }

        // The constructor's map is kept unless it is missing or the shared EMPTY instance. The
        // status listener is attached here because the constructor never attaches one.
        if ((this.currentCache == null)
        || (this.currentCache == AudioCacheMap.EMPTY)) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.deleteListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;

        // Each receiver is registered at most once, guarded by its null check. onDestroy
        // unregisters each one and sets it back to null.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app656479.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_AUDIO_CACHE_SAVER_SAVED);
            filter.addAction(ACTION_AUDIO_CACHE_SAVER_CANCELLED);
            filter.addAction(ACTION_AUDIO_CACHE_SAVER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clears any stale name, so startSaver is not blocked by a save that was running
                // in an earlier instance.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Clears any stale name for the same reason, so startLoader is not blocked by a
                // load from an earlier instance.
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed before saveIfChanged, so the SAVED reply for this last save is not
     * handled by this instance. savingFileName was just cleared, so startSaver is not blocked by
     * an earlier save. Listeners are then detached because the map stays reachable through the
     * static registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();

        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;

        super.onDestroy();
    }

    /**
     * Returns START_NOT_STICKY, so the system does not restart the service with a null intent
     * after killing it. The action must still be non-null, because equals is called on it
     * directly.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        
        if (action.equals(ACTION_START)) {
            // Do nothing
        }
        else
        if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing filename falls back to the active file. If both are empty,
            // startSaver ignores the request.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null)
            || (filename.length() == 0)) {
                if ((this.currentFileName != null)
                && (this.currentFileName.length() > 0)) {
                    // Use active file
                    filename = this.currentFileName;
                }
            }
    
            // requestSave sets ONLY_IF_CHANGED. Example: lastChangeTime 5000 and lastSaveTime 6000
            // means nothing changed since the last save, so no save runs.
            boolean saveOnlyIfNeeded = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!saveOnlyIfNeeded || this.hasPendingChanges()) {
                this.saveCache(filename);
            }
        }
        else
        if (action.equals(ACTION_LOAD_CACHE)) {
            // Only starts the loader and does not change currentFileName. The LOADED handler
            // switches maps only when the loaded name equals currentFileName.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null)
            || (filename.length() == 0)) {
                if ((this.currentFileName != null)
                && (this.currentFileName.length() > 0)) {
                    // Use active file
                    filename = this.currentFileName;
                }
            }

            this.startLoader(filename);
        }
        else
        if (action.equals(ACTION_SET_ITEM)) {
            // Do nothing
        }
        else
        if (action.equals(ACTION_DOWNLOAD)) {
            // Download the audio file
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The extras come from the caller's intent. A null uri makes startDownload return
            // false without any broadcast.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            this.startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals(ACTION_DELETE)) {
            // Delete the cached audio file
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here. A start intent gives no feedback other than the
            // DELETED or ERROR broadcast.
            this.deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    /*
        Methods
     */
    
    boolean isPendingDownload(String key) {
        // Package-private so other classes in the package can check for pending downloads. It
        // returns false while the set is null.
        return (this.pendingDownloads != null)
            && (key != null)
            && this.pendingDownloads.contains(key);
    }
    
    /**
     * ArraySet ignores duplicates. The DOWNLOADING handler therefore adds a key that startDownload
     * already added without counting it twice.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }
    
    /**
     * The channel id here must match the one created in onCreate. The content text, progress and
     * other settings stay on the shared builder between builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the counter by one, even though startForeground with the same id only
     * replaces the one notification. Example: three downloads give a count of 3 but a single
     * notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeNotificationCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Both stamps start at 0, so a fresh instance reports no changes until a status change or load
     * stamps lastChangeTime.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the active file only. With an empty currentFileName, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (this.hasPendingChanges()) {
            this.startSaver(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Saves unconditionally, unlike saveIfChanged.
     */
    private void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    private void saveCurrentCache() {
        // The saver intent carries only the filename. The map itself is made reachable through
        // cacheRegistry under that name.
        AudioCacheService.registerCache(this.currentFileName, this.currentCache);
        this.saveCache(this.currentFileName);
    }

    /**
     * Package-private. A load already running for the same name is not started again.
     * loadingFileName is set before startService so that replies can be matched to this request.
     */
    void startLoader(String filename) {
        if ((filename != null)
        && (filename.length() > 0)) {
            if (filename.equals(this.loadingFileName)) {
                // Already loading this file
            }
            else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.loadingFileName = filename;
                this.startService(intent);

                // Clears a queued request for this same file so the saver receiver does not start
                // a second load.
                if (filename.equals(this.pendingFileName)) {
                    this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Static lookup into the shared registry. It returns null for a null or empty key or while no
     * map has been registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        return ((key != null)
            && (key.length() > 0)
            && (cacheRegistry != null))
            ? cacheRegistry.get(key)
            : null;
    }

    /**
     * Skipped when the name is empty, the map is null, or the same file is already being saved.
     * ContextCompat.startForegroundService calls startForegroundService on Android O and later,
     * which requires AudioCacheSaver to call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null)
        && (filename.length() > 0)
        && (map != null)) {
            if (filename.equals(this.savingFileName)) {
                // We're already saving this - return
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering here puts the map under the same name the intent carries, so the two
            // always agree.
            AudioCacheService.registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With a live instance this saves directly. Otherwise it starts the service with a SAVE_CACHE
     * intent marked ONLY_IF_CHANGED. A freshly created instance has both stamps at 0 and an empty
     * currentFileName, so such a request saves nothing.
     */
    static void requestSave(Context context, AudioCacheService audioCacheService) {
        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        }
        else {
            Intent intent = new Intent(
                    AudioCacheService.ACTION_SAVE_CACHE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class
            );
            intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
    
            context.startService(intent);
        }
    }

    /**
     * Package-level access to DEFAULT_CACHE_SIZE.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /*
        Notifications
     */

    private void broadcastAlreadyInCache(String key, String path) {
        // Uses the same FROM_URI and TO_PATH extras as DOWNLOADED and DELETED, so one listener can
        // read all three.
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a cache filename, not a download key. It is sent for cancelled saves and cancelled
     * loads.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has an empty EXTRA_FILE and no message. It is used for saver and loader
     * failures and for downloads that failed without a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for failed deletions and for download errors that carry a message. EXTRA_FILE holds the
     * download key.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);

        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a completed merge. In both cases it
     * carries the loaded filename.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /*
        Receivers
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // A reply counts as current when its cache-file tag equals currentFileName. A reply
            // for another file is still handled below if the current map has an entry for the key.
            // currentCache is used without a null check, which relies on the receiver being
            // unregistered before onDestroy clears the cache.
            boolean isCurrentFile = false;
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (audioCacheFilename != null) {
                if (audioCacheFilename.equals(AudioCacheService.this.currentFileName)) {
                    isCurrentFile = true;
                }
            }

            // Marks the item DOWNLOADING and adds the key to pendingDownloads if it is missing.
            // This lets the later decrement check find it. The event is then re-broadcast under
            // this service's own action with the same key and path.
            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null)
                && (key.length() > 0)
                && (isCurrentFile || AudioCacheService.this.currentCache.hasEntry(key))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    AudioCacheService.this.currentCache.setState(key, CacheItem.State.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, key);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // The kept flag is set before the DOWNLOADED state, so the status broadcast fires with
            // the item already marked kept.
            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null) && (key.length() > 0)) {
                    if (isCurrentFile || AudioCacheService.this.currentCache.hasEntry(key)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.currentCache.setKept(key, true);
                        AudioCacheService.this.currentCache.setState(key, CacheItem.State.DOWNLOADED);

                        // If just cached and download called with autoplay intent, execute it
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // A PendingIntent whose creator has cancelled it throws
                            // CanceledException on send. In that case autoplay is skipped and the
                            // download is still recorded.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // Ignore
                                }
                            }
                        }

                        // Read before the key is removed below, because after the removal
                        // isPendingDownload would return false and the counter would not be
                        // lowered.
                        boolean wasPendingDownload = isCurrentFile
                            || AudioCacheService.this.isPendingDownload(key);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        // Example: two downloads raised the count to 2. The first DOWNLOADED
                        // lowers it to 1 and the notification stays. The second lowers it to 0,
                        // which saves pending changes and calls stopForeground(true), removing the
                        // notification.
                        if (wasPendingDownload) {
                            AudioCacheService.this.activeNotificationCount--;
                            if (AudioCacheService.this.activeNotificationCount <= 0) {
                                // All downloads are done; stop foreground
                                AudioCacheService.this.activeNotificationCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the block above ran. A download tagged with another
                    // cache file is recorded in that file by AudioCacheUpdater, whose SAVED reply
                    // goes to AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        // Download belongs to another cache file; let the updater record it there

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((audioCacheFilename != null)
                        && (!audioCacheFilename.isEmpty())
                        && (key != null)
                        && (!key.isEmpty())
                        && (toPath != null)
                        && (!toPath.isEmpty())) {
                            Intent acuIntent = new Intent(
                                    "com.mivorio.dev455392.app656479.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every downloader extra, including autoplay and the
                                // PendingIntent. This lets the updater's reply carry them back so
                                // AudioCacheUpdaterReceiver can start autoplay.
                                acuIntent.putExtras(intent.getExtras());
                            }
                            acuIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            acuIntent.putExtra(EXTRA_KEY, key);
                            acuIntent.putExtra(EXTRA_PATH, toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, acuIntent);
                        }
                    }
                }
            }

            // Only updates the notification, not the cache map. Progress is therefore not stored
            // on the item from this broadcast.
            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null)
                && (key.length() > 0)
                && (isCurrentFile || AudioCacheService.this.currentCache.hasEntry(key))) {
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filename = "";
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path != null) {
                        // Takes the text after the last '/', or after the last '\\' when there is
                        // no '/'. Example: "/data/cache/song.mp3" gives "song.mp3", a path with no
                        // separator is used whole, and a null path gives "".
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = path.substring(index + 1);
                        }
                        else {
                            filename = path;
                        }
                    }
    
                    // The byte counts are cast to int, so counts above Integer.MAX_VALUE wrap.
                    // Posting under the foreground id replaces the download notification in place.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null)
                && (key.length() > 0)
                && (isCurrentFile || AudioCacheService.this.currentCache.hasEntry(key))) {
                    // The state is set even when the key is not pending. The counter is lowered
                    // only for current-file or pending downloads, the same rule as in DOWNLOADED.
                    AudioCacheService.this.currentCache.setState(key, CacheItem.State.CANCELLED);

                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeNotificationCount--;
                        if (AudioCacheService.this.activeNotificationCount <= 0) {
                            // All downloads are done; stop foreground
                            AudioCacheService.this.activeNotificationCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app656479.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);

                if ((key != null)
                && (key.length() > 0)
                && (isCurrentFile || AudioCacheService.this.currentCache.hasEntry(key))) {
                    // The item is set to ERROR before broadcasting, so listeners that read the
                    // state after the ERROR broadcast see the failure.
                    AudioCacheService.this.currentCache.setState(key, CacheItem.State.ERROR);
                    
                    // Check for an error message
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null)
                    && (errorMessage.length() > 0)) {
                        AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    
                    if (isCurrentFile || AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
    
                        AudioCacheService.this.activeNotificationCount--;
                        if (AudioCacheService.this.activeNotificationCount <= 0) {
                            // All downloads are done; stop foreground
                            AudioCacheService.this.activeNotificationCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache file other than
     * the current one. Only pending keys lower activeNotificationCount. Keys that are no longer
     * pending are simply reported as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null)
                && (key.length() > 0)) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    
                    // If just cached and download called with autoplay intent, execute it
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // Ignore
                            }
                        }
                    }

                    // The pending check runs before removal, so the decrement happens once per
                    // pending key.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        // Got updater receiver; update foreground notification count
                        AudioCacheService.this.activeNotificationCount--;
                        if (AudioCacheService.this.activeNotificationCount <= 0) {
                            // All downloads are done; stop foreground
                            AudioCacheService.this.activeNotificationCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        // The key was not pending, for example because FileDownloaderReceiver
                        // already removed it, so only the broadcast is sent and the counter is
                        // left alone.
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            }

            // A cancelled or failed update sends no broadcast to the app. It only clears the
            // pending key and keeps the foreground count in step.
            if ("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeNotificationCount--;
                        if (AudioCacheService.this.activeNotificationCount <= 0) {
                            // All downloads are done; stop foreground
                            AudioCacheService.this.activeNotificationCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev455392.app656479.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);

                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeNotificationCount--;
                        if (AudioCacheService.this.activeNotificationCount <= 0) {
                            // All downloads are done; stop foreground
                            AudioCacheService.this.activeNotificationCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every reply is matched against savingFileName. Replies for any other name, including the
     * save started in onDestroy when it returns to a new instance, are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ACTION_AUDIO_CACHE_SAVER_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Stamping the save time here makes hasPendingChanges false until the next
                    // status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    // Broadcast
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.ACTION_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the pending load starts, so a later save request for this
                    // file is no longer blocked.
                    AudioCacheService.this.savingFileName = "";

                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        // Now ready to load previously requested file
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            if (ACTION_AUDIO_CACHE_SAVER_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    // No lastSaveTime stamp, so a cancelled save leaves the changes counted as
                    // unsaved and saveIfChanged will try again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        // Now ready to load previously requested file
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }

            if (ACTION_AUDIO_CACHE_SAVER_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && filename.equals(AudioCacheService.this.savingFileName)) {
                    // Reports only the generic error. The filename is not included in the
                    // broadcast.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        // Now ready to load previously requested file
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started by startLoader and merge loads started by startMergeLoad;
     * EXTRA_MERGE_AND_DELETE tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge path: the map registered under the other filename receives the current
                    // entries, becomes currentCache and is re-registered under currentFileName.
                    // The other file is then deleted from the app files directory and marked not
                    // found, so startMergeLoad skips it from then on. Its registry entry is also
                    // dropped. Nothing happens if no map is registered under that name.
                    if (mergeAndDelete) {
                        // Stays false when the name is the current file or no map is registered
                        // under it. In that case no LOADED broadcast is sent.
                        boolean handled = false;
                        // Merge the loaded cache with the current one and delete its file
                        if ((filename != null)
                        && (filename.length() > 0)
                        && !filename.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.cacheStatusListener;
                                if ((map != AudioCacheService.this.currentCache)
                                && (AudioCacheService.this.currentCache != null)) {
                                    // The current entries are merged into the loaded map, which
                                    // then replaces currentCache.
                                    map.mergeFrom(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = map;
                                // When currentFileName is empty, registerCache ignores the call,
                                // so the merged map is current but not registered under any name.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteComplete(boolean success) {}
                                    }))
                                    .execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
            
                                if ((filename != null)
                                && (filename.length() > 0)
                                && (AudioCacheService.cacheRegistry != null)) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }

                                handled = true;
                            }
                        }

                        if (handled) {
                            // Broadcast
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }

                        // Broadcast
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        
                        // Cleared last, after the broadcast, so a startLoader call made by a
                        // listener during the broadcast is treated as a duplicate and skipped.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else
            if ("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Matched against loadingFileName, which only startLoader sets. A cancelled merge
                // load therefore produces no broadcast unless its name happens to match.
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else
            if ("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is marked, so startMergeLoad never asks for
                // it again.
                if (mergeAndDelete) {
                    // Preferences are written with the extra's filename as given; markNotFound
                    // ignores a null or empty name.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                    // A normal load whose file does not exist is reported as the generic error.
                    // Clearing loadingFileName lets the same file be requested again.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            else
            if ("com.mivorio.dev455392.app656479.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported and leave the file unmarked, so a later
                // startMergeLoad tries it again.
                if (!mergeAndDelete && (filename != null) && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
