/*
 * IntentService worker that handles one load request at a time on its background thread. It takes
 * a file name from the intent and reads it through read. Only a fully read map is handed to
 * AudioCacheService. The outcome is sent as a local broadcast whose action carries the result.
 */
package com.selvario.kou.faouzia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder, registers the map with
 * AudioCacheService.putCacheMap under the file's name and reports LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name only labels the worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent sends no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // The flag is not acted on here; it is only copied to the reply and defaults to false when
        // absent.
        boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
        String result;
        // A missing or empty name becomes FILE_NOT_FOUND without touching the disk.
        File file = filename == null || filename.length() == 0 ? null : getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                // putCacheMap is reached only after read returns, so a file that fails midway
                // never registers a partial map.
                AudioCacheService.putCacheMap(filename, read(this, filename));
                result = "LOADED";
            }
            catch (IOException e) {
                // Any IOException, including a bad header or unknown state from readFrom, reports
                // ERROR.
                result = "ERROR";
            }
        }
        // The result is the last part of the action, so receivers filter on the action ending in
        // LOADED, FILE_NOT_FOUND or ERROR.
        Intent report = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.example.player.extra.FILENAME", filename);
        report.putExtra("com.example.player.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }

    /** Reads the cache file filename from the app's files folder. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            // No DeleteListener is given, so file drops are reported only if one is set on the map
            // later.
            return AudioCacheMap.readFrom(in, null);
        }
        finally {
            // The stream is closed even when readFrom throws.
            in.close();
        }
    }
}
