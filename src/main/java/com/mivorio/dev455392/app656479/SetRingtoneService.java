package com.mivorio.dev455392.app656479;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * relative to AUDIO_FOLDER, any other one from its URL.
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
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            File file = copy(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(item, file, type));
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a SecurityException without the write-settings permission
            e.printStackTrace();
            action = ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Adds the file to the media store as a sound of the given type; returns its content uri. */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("Could not register " + path);
        }
        return uri;
    }
}
