/*
 * Persists one in-memory cache map to disk as a foreground intent service. onStartCommand raises
 * the shared saving notification and then queues the intent. On the worker thread, onHandleIntent
 * looks up the map registered with AudioCacheService under the FILENAME extra, writes it through
 * save, and sends a local broadcast whose action ends in SAVED or ERROR and echoes FILENAME. save
 * writes a sibling .tmp file, syncs it and renames it over the target. AudioCacheUpdater reuses
 * both save and notification.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder and reports SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheUpdater uses the same notification id, so both services show one saving
        // notification.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starting from ERROR means a filename with no registered map reports ERROR without
        // touching the file.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent report = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    /** Writes the map to a temporary file in the files folder, then puts it in place of filename. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        File target = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        FileOutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
            // Syncing before the rename means the target is only replaced by a file whose bytes
            // reached storage.
            out.getFD().sync();
        }
        finally {
            out.close();
        }
        // On a failed rename the temp file is removed, and the IOException becomes ERROR in
        // onHandleIntent or in AudioCacheUpdater.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("cannot replace " + target);
        }
    }

    /** Shown while the saver or the updater runs in the foreground, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
}
