/*
 * Runs SetRingtoneService once with an audio item that the local media server serves, then checks
 * the result from outside the service. The default ringtone URI must name a media row holding the
 * served file's exact bytes, the item's title and the ringtone flag, and exactly one RINGTONE_SET
 * local broadcast must have arrived.
 */
package com.mivorio.dev455392.app656479;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Test
    public void setsTheTrackAsTheDefaultRingtone() throws Exception {
        // The item's URL points at this server, so the server must be listening before the service
        // runs.
        TestMediaServer.start();
        Context context = RuntimeEnvironment.getApplication();
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.RINGTONE_SET));
        // The path track2.wav is served from stubs/server/media, the same file that the byte
        // comparison below reads.
        AudioItem item = new AudioItem("http://127.0.0.1:" + TestMediaServer.PORT + "/track2.wav", "Second tone", "",
                AudioItem.StreamType.FILE);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // handleIntent runs the service's work on the test thread, so that work has finished
        // before the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so idling it hands any queued
        // broadcast to the receiver.
        ShadowLooper.idleMainLooper();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = context.getContentResolver().query(ringtone, null, null, null, null)) {
            // moveToFirst is false when the stored URI names no row, and the URI is used as the
            // failure message.
            assertTrue(ringtone.toString(), row.moveToFirst());
            try (InputStream copy = context.getContentResolver().openInputStream(ringtone)) {
                assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/track2.wav").toPath()),
                        copy.readAllBytes());
            }
            assertEquals("Second tone", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        // A repeated or missing broadcast fails here.
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
    }
}
