/*
 * Reports whether external storage is mounted, and builds the cache folder path from the external
 * storage root and this class's package name.
 */
package com.selvario.kou.faouzia;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept, and whether that storage can be used now. The cache folder is
 * the app's own folder on external storage, so no Context is needed to find it.
 */
public final class AudioCacheSettings {

    private AudioCacheSettings() {
    }

    public static boolean isCacheAvailable() {
        // Any other state, including a read-only mount, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheSettings.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }
}
