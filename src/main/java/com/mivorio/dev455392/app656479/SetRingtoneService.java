/*
 * Stores a track in a public audio folder through the media store and makes it the device's
 * default ringtone, notification or alarm sound. The outcome is broadcast locally with no extras.
 * The single handler picks a folder by type, copies the bytes, registers the file, and then sets
 * the default uri, so any failure skips that last step.
 */
package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * TYPE_*): copies it to the matching public folder, registers it with the media store, makes it
 * the default sound of that type, and broadcasts RINGTONE_SET or ERROR. An asset track is opened
 * relative to AUDIO_FOLDER, a web track from its URL, any other one through the content resolver.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.mivorio.dev455392.app656479.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.mivorio.dev455392.app656479.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.mivorio.dev455392.app656479.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            // store runs first, because the default can only point at the media-store uri it
            // returns.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a SecurityException without the write-settings permission
            e.printStackTrace();
            action = ERROR;
        }
        // The intent carries no extras, so receivers tell success from failure by its action
        // alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the track to the type's public folder and adds it to the media store; returns its content uri. */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Any type other than ringtone or notification goes to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // Exactly one of the three flags is true for a type the folder choice names, and the track
        // is never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // From Android Q the media store creates the entry first, and the bytes are written
        // through its output stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store makes the file, and the track is written into it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not register " + name);
            }
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
        } else {
            // Before Q the file is written directly and then registered by its absolute path in
            // the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(open(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not register " + file);
            }
        }
        return uri;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under the folder when one is given: folder "sounds" and uri
            // "bell.ogg" open "sounds/bell.ogg".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isShareable()) {
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(
                item.uri.startsWith("/") ? Uri.fromFile(new File(item.uri)) : Uri.parse(item.uri));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed on every path, so callers hand over ownership of what they pass
        // in.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream. Each chunk writes only the n bytes that
            // were read.
            while ((n = source.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
    }
}
