package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in the background.
 * <p/>
 * Downloads the file located at the URI specified by the EXTRA_FROM_URI. And saves it to the path
 * specified by the EXTRA_TO_PATH extra.
 * <p/>
 * Broadcasts status update events using the
 * {@link android.support.v4.content.LocalBroadcastManager} class for the following actions:
 * <p/>
 * <ul>
 * <li>
 * ACTION_DOWNLOADING - Indicates that the file has started downloading.<br/>
 * Extras:<br/>
 * EXTRA_FROM_URI (String): Uri from where the data is being downloaded,<br/>
 * EXTRA_TO_PATH (String): Path where the data is being saved.
 * </li>
 * <li>
 * ACTION_PROGRESS - Indicates the progress of the download.<br/>
 * Extras:<br/>
 * EXTRA_FROM_URI (String): Uri from where the data is being downloaded.<br/>
 * EXTRA_PROGRESS_BYTES (long): Number of bytes downloaded.<br/>
 * EXTRA_TOTAL_BYTES (long): Total number of bytes to download.
 * </li>
 * <li>
 * ACTION_DOWNLOADED - Indicates that the file has been downloaded successfully.<br/>
 * Extras:<br/>
 * EXTRA_FROM_URI (String): Uri from where the data is being downloaded.<br/>
 * EXTRA_TO_PATH (String): Path where the data has been saved.
 * </li>
 * <li>
 * ACTION_ERROR - Indicates that an error has occurred.<br/>
 * Extras:<br/>
 * EXTRA_ERROR_MESSAGE (String): Message describing the error.<br/>
 * </li>
 * <li>
 * ACTION_CANCELLED - Indicates that the operation was cancelled.<br/>
 * </li>
 * </ul>
 */
public class FileDownloader extends IntentService {
    
    private static final String ACTION_PROGRESS = "com.mivorio.dev455392.app656479.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev455392.app656479.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev455392.app656479.FileDownloader.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.mivorio.dev455392.app656479.FileDownloader.action.CANCEL";
    private static final String ACTION_CANCELLED = "com.mivorio.dev455392.app656479.FileDownloader.broadcast.CANCELLED";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app656479.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app656479.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app656479.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app656479.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app656479.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app656479.extra.OVERWRITE";
    /**
     * Number of bytes downloaded.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app656479.extra.PROGRESS_BYTES";
    /**
     * Total number of bytes to download.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app656479.extra.TOTAL_BYTES";
    /**
     * Message describing the error.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app656479.extra.ERROR_MESSAGE";
    
    /**
     * Shared between onStartCommand on the main thread and onHandleIntent on the worker thread.
     */
    private volatile String fromUri;
    /**
     * 0 means no timestamp, and cancel requests then skip the age check.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    LocalBroadcastManager broadcastManager;
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Relays download progress as PROGRESS broadcasts and hands the cancel flag back through the
     * return value of onProgress.
     */
    final class ProgressListener implements DownloadTask.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;
        
        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }
        
        @Override
        public final int getChunkSize() {
            // 5% of the total, never below 2 MiB (2097152 bytes). For example, 100 MiB gives 5
            // MiB, 10 MiB gives 2 MiB, and an unset total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
        
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // After cancellation no more progress is broadcast, but the flag is still returned to
            // the caller.
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PROGRESS);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras are copied first, so the keys put after them always hold
                    // this service's values. The other broadcasts follow the same order.
                    localIntent.putExtras(intent.getExtras());
                }
                localIntent.putExtra(EXTRA_FROM_URI, fromUri);
                localIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                localIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }
            return cancelled;
        }
    }
    
    ProgressListener listener;
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; here they only end their turn.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting stays on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        
        // This is checked before the success broadcast, so a cancelled download never reports
        // DOWNLOADED, even with a file in hand.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        
        // A null file means downloadFile has already broadcast an error.
        if (file != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_DOWNLOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                localIntent.putExtras(intent.getExtras());
            }
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(localIntent);
        }
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        
        // A directory target gets a file name guessed from the URL; a file target is used as
        // given.
        File file = new File(toPath);
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                file = new File(file, filename);
            }
        }
        
        // An existing file is returned without downloading. The caller then broadcasts DOWNLOADED
        // with no DOWNLOADING or PROGRESS before it.
        if (!allowOverwrite && file.exists()) {
            return file;
        }
        
        
        // Holds a Wi-Fi lock so the radio stays on for the download.
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (null != lock) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often it was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            
            String absolutePath = file.getAbsolutePath();
            // DOWNLOADING is sent before the transfer starts and carries the resolved absolute
            // path, not the requested one.
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_DOWNLOADING);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                localIntent.putExtras(intent.getExtras());
            }
            localIntent.putExtra(EXTRA_FROM_URI, fromUri);
            localIntent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(localIntent);
            
            // Kept in a field so a cancel request or onDestroy can flag this listener. It gets its
            // own copy of the intent.
            listener = new ProgressListener(fromUri, new Intent(intent));
            // A cancel that came before the listener stops the transfer at its first report.
            listener.cancelled = cancelled;
            
            DownloadTask.start(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
            
            
            return file;
            
            
        } catch (IOException e) {
            // A failed transfer becomes an ERROR broadcast and a null result.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Released on every exit path, including after an exception.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        
        return null;
    }
    
    private void broadcastError(String fromUri, String message, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent works through one intent at a
        // time, so a queued cancel would only run after the download it targets.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                
                /*
                 * If both timestamps are set and the request's one is older, the request
                 * is trying to cancel an older task and is ignored.
                 */
                boolean timestampOk = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
                
                // A null URI cancels whatever is running, and an empty one never matches. For
                // example, with a running timestamp of 200, a request with 150 is ignored, while
                // 250 or 0 cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    // The running download stops at its next progress report, and
                    // onHandleIntent then broadcasts CANCELLED.
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                }
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is torn down.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }
}
