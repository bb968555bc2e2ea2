/*
 * Records one finished download in a cache file on a worker thread, for SET_DOWNLOADED intents
 * only. It edits the map AudioCacheService has registered under the AUDIO_CACHE_FILENAME extra.
 * Failing that, it reads that file through AudioCacheLoader, or starts an empty map when the file
 * is absent. It then writes the map with AudioCacheSaver.save. A local broadcast follows: SAVED
 * with PATH and the autoplay extras, or ERROR, both carrying KEY.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (not the current one) that KEY was
 * downloaded to PATH, and saves that file. Reports SAVED (with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT) or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's notification id and builder, so a save from either service shows one
        // notification.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");
        Intent report;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    map = AudioCacheLoader.read(this, filename);
                }
                else {
                    // A file that does not exist yet starts as a new map, so the first download
                    // creates the cache file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            report = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            report.putExtra("com.example.player.extra.PATH", path);
            // AUTOPLAY and AUTOPLAY_INTENT are copied from the request unchanged; AUTOPLAY is
            // false when absent.
            report.putExtra("com.example.player.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
            report.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e) {
            // Any IOException from reading or saving lands here, and this report carries only KEY.
            report = new Intent("com.example.player.AudioCacheUpdater.broadcast.ERROR");
        }
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.example.player.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
