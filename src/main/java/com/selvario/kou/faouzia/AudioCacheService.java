/*
 * Keeps the in-memory map of cached audio items for the current cache file and drives four helper
 * services through local broadcasts: a downloader fetches files, a loader reads a cache file into
 * a map registered by name, a saver writes one back, and an updater records downloads that belong
 * to a file that is no longer current. Callers bind or send actions to request downloads, deletes,
 * loads, saves and file switches. Each inner receiver turns one helper's results into this
 * service's own AudioCache broadcasts and updates shared state. The pendingDownloads set and the
 * activeDownloads counter keep the service in the foreground while downloads run; at zero it saves
 * if anything changed and leaves the foreground. The loaderFilename and saverFilename markers make
 * the receivers ignore results for other files, and nextFilename holds a load that starts once the
 * running save ends.
 */
package com.selvario.kou.faouzia;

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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this service through the ServiceBinder returned by onBind, and started
 * clients reach it through the actions handled in onStartCommand; both paths end in the same
 * download, delete, load and save methods.
 */
public class AudioCacheService
    extends Service
    implements ServiceRequest {

    /**
     * Handles results from AudioCacheUpdater. The bookkeeping for a pending key matches the
     * downloader's: the key leaves pendingDownloads, the counter drops, and at zero the service
     * saves and leaves the foreground.
     */
    public
    class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result carrying AUTOPLAY sends the attached PendingIntent first; a
            // PendingIntent that was cancelled is ignored and processing goes on.
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path;

                    path = intent.getStringExtra("com.example.player.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent intentAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The pending check decides whether this result ends a download that
                    // download() counted; a key that is not pending still gets a DOWNLOADED
                    // broadcast but leaves the counter alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An empty set is replaced by null; isPending treats null as empty and
                            // addPending creates a new set when needed.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The counter is clamped so an extra result cannot push it below zero. For
                        // example, 1 becomes 0, the cache is saved if changed, and
                        // stopForeground(true) also removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles loader results for two kinds of load: a plain load, tracked by loaderFilename, and a
     * merge-and-delete load started by mergeAndDelete, marked by the MERGE_AND_DELETE extra on
     * each result.
     */
    public
    class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge load of another file makes the loaded map current after folding
                        // the current entries into it. The map is looked up by name in cacheMaps,
                        // so nothing happens unless that file is registered there.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map;

                            map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The loaded map receives the current entries, not the other way
                                // round, and mergeFrom is skipped when both are the same object.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under the current file name, so
                                // that name now maps to the combined entries.
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);

                                // The merged file is deleted in the background, its name is
                                // flagged in preferences so mergeAndDelete never loads it again,
                                // and its registry entry is dropped.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    DeleteTask deleteTask = new DeleteTask(new DeleteTask.Callback() {
                                        @Override
                                        public
                                        void onResult(boolean deleted) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    });
                                    deleteTask.execute(new String[]{path});
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Touching lastChangeTime makes isChanged() true, so the merged
                                // entries are written at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loaderFilename = "";
                    }
                    else if (filename.equals(loaderFilename)) {
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(loaderFilename)) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles saver results for the save in flight, named by saverFilename. Every outcome clears
     * that marker and then starts any load queued in nextFilename.
     */
    public
    class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    Intent intentSaved;

                    // lastSaveTime takes the start time of the save rather than the current time.
                    // For example, a save starts at 1000, a change comes at 1500 and SAVED arrives
                    // at 2000: lastSaveTime becomes 1000, and 1500 > 1000 keeps isChanged() true.
                    lastSaveTime = saveStartTime;
                    intentSaved = new Intent();
                    intentSaved.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSaved);
                    saverFilename = "";
                    // The queued load starts only once the save has ended; startLoader clears
                    // nextFilename too, so the extra reset here covers the case where startLoader
                    // refused a duplicate.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastCancelled(filename);
                    saverFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(saverFilename)) {
                    broadcastError();
                    saverFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles downloader events. filename is the cache file that was current when download()
     * queued the request. Events are acted on when that file is still current, or when the current
     * map holds the key anyway.
     */
    public
    class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public
        void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean isCurrent;

            filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            isCurrent = filename != null && filename.equals(currentFilename);
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // cacheMap.contains is evaluated only when the file is not current. addPending
                // does nothing when the key is already in the set from download().
                if (key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
                    String path;
                    Intent intentDownloading;

                    path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    intentDownloading = new Intent();
                    intentDownloading.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.example.player.extra.FROM_URI", key);
                    intentDownloading.putExtra("com.example.player.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intentDownloading);
                }
            }
            // Each branch tests a different action, so at most one runs even though this branch
            // starts with a plain if.
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path;

                        path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent intentAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // expected is computed before the key is removed, because after removal
                        // isPending(key) would be false and the counter would never drop.
                        boolean expected = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only expected completions decrement, so a DOWNLOADED for a key this
                        // instance never counted leaves activeDownloads unchanged.
                        if (expected) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for a file that is no longer current goes to the updater so it is
                    // recorded in that file; this happens even when the current map also holds the
                    // key.
                    if (!isCurrent) {
                        String path;

                        path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        startUpdater(filename, key, path, intent);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        // Both byte counts default to 0 when missing, which gives setProgress(0,
                        // 0, false).
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            // The last '/' is used, and '\' only when there is no '/'. For
                            // example, "/data/cache/a.mp3" shows "a.mp3", "C:\x\y.mp3" shows
                            // "y.mp3", and a path with neither separator is shown whole.
                            int i = name.lastIndexOf('/');
                            if (i < 0) {
                                i = name.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                name = name.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String key;

                key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String message;

                        message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // Without a message the error goes out as a generic error with an empty
                        // FILE extra; with one, the key is included so receivers can tell which
                        // item failed.
                        if (message == null || message.length() <= 0)
                            broadcastError();
                        else
                            broadcastErrorMessage(key, message);
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it and stays
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static registry of maps by cache file name, shared by all instances of this class.
     * putCacheMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to; an empty name means no file yet, which
     * switchTo handles by merging into the first file chosen.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it.
     */
    private String nextFilename = "";
    /**
     * Compared with lastSaveTime by isChanged; set by status changes and loads.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in progress started; a change after it is not in the saved file. */
    private long saveStartTime;
    /**
     * File whose load is in flight, or empty; startLoader refuses to start the same file twice.
     */
    private String loaderFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File whose save is in flight, or empty; saver results for any other name are ignored.
     */
    private String saverFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose download this instance queued and that have not finished yet; null stands for the
     * empty set.
     */
    private Set<String> pendingDownloads;
    private StatusListener listener;
    /**
     * Attached to each map that becomes current. Each status change marks the cache as changed and
     * is rebroadcast as STATUS_CHANGE with the key and the state name.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public
        void onStatusChanged(String key, CacheItem.CacheState status) {
            Intent intent;

            lastChangeTime = System.currentTimeMillis();
            intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }

    };
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update keeps the same channel, title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads queued and not finished; the service stays in the foreground while this is above
     * zero.
     */
    private int activeDownloads;
    /**
     * Turns the map's deletion results into DELETED broadcasts, or into ERROR broadcasts whose
     * message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public
        void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map of the current file, which receivers and public methods read and change; onDestroy sets
     * it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * An ArraySet keeps the few pending keys compact; adding a key twice leaves one entry.
     */
    private
    void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    void broadcastCancelled(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra marks an error not tied to one item, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent;

        intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name has no
     * map.
     */
    public static
    AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map;

        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            map = null;
        else
            map = cacheMaps.get(filename);
        return map;
    }

    private
    NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * For example, a change at 2000 after a save that started at 1500 gives true; with no change
     * since that save, false.
     */
    private
    boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Static so it can be called with any Context. The flag is stored as "notfound_" + filename in
     * the service's private preferences, and apply() writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name; the saver receives only the name, so startSaving
     * registers the map first.
     */
    private
    void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    private
    void saveIfChanged() {
        if (isChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * With no map registered for the file, an empty map (when merging, the in-memory one) is
     * registered and becomes current at once, and the loader fills it in later. On LOADED for the
     * current file this runs again with merge set, so if the registered map is no longer cacheMap,
     * entries added in the meantime are merged into it.
     */
    private
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map;

        map = getCacheMap(filename);
        if (map == null) {
            if (!merge || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null) {
                    if (map != cacheMap)
                        map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * loaderFilename is set before the loader starts, so a second request for the same file is
     * refused until a result clears the marker.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loaderFilename)) {
            Intent intent;

            intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(intent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * A save for the name already being saved is refused. A save for another name replaces
     * saverFilename, so results from the earlier save no longer match.
     */
    private
    void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(saverFilename)) {
            Intent intent;

            intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            saverFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses the foreground start on platforms that
            // require it and a normal start on older ones.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Lets the updater record a download that belongs to another cache file
    private
    void startUpdater(String filename, String key, String path, Intent source) {
        // Nothing starts unless the file name, key and path are all non-empty.
        if (filename != null && filename.length() > 0
            && key != null && key.length() > 0
            && path != null && path.length() > 0) {
            Intent intent;

            intent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
            if (source != null) {
                // All downloader extras, such as AUTOPLAY and its PendingIntent, are copied first;
                // the three extras below then override any values with the same names.
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.example.player.extra.KEY", key);
            intent.putExtra("com.example.player.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored.
     */
    public static
    void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() when there is no current map, for example after onDestroy.
     */
    public
    CacheItem getItem(String key) {
        CacheItem item;

        if (cacheMap == null)
            item = CacheItem.empty();
        else
            item = cacheMap.getItem(key);
        return item;
    }

    /**
     * Returns an empty path when there is no current map.
     */
    public
    String getPath(String key) {
        String path;

        if (cacheMap == null)
            path = "";
        else
            path = cacheMap.getFilePath(key);
        return path;
    }

    /** The path of a CacheItem's file (AudioCacheMap.resolve). */
    public
    String getFilePath(String fileName) {
        return AudioCacheMap.resolve(fileName);
    }

    /** The broadcasts this service sends to the screens: a status change and each result. */
    public static
    IntentFilter getBroadcastFilter() {
        IntentFilter filter = new IntentFilter("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.example.player.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * queued. Returns false for a null or empty key, no map, or no cache available. The
     * notification is built before these checks, so its builder exists even when nothing is
     * queued.
     */
    public
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intentAutoplay) {
        if (isPending(key)) {
            return true;
        }
        NotificationCompat.Builder builder;

        builder = getNotificationBuilder();
        Notification notification = builder
            .setContentText("")
            .build();

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwrite) {
                // With overwrite false, a cached item whose file still exists is answered with
                // ALREADY_IN_CACHE and marked READY; if the file is gone, the code falls through
                // and downloads it again.
                if (cacheMap.isCached(key)) {
                    String path = cacheMap.getFilePath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent intent;

                        intent = new Intent();
                        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.player.extra.FROM_URI", key);
                        intent.putExtra("com.example.player.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (AudioCacheSettings.isCacheAvailable()) {
                Intent intent;

                // The counter goes up before startForeground, and only for a download that is
                // queued, so ALREADY_IN_CACHE and refused requests leave no notification behind.
                // Every DOWNLOADED, CANCELLED or ERROR that counts as expected brings it back down,
                // and at zero the service saves and leaves the foreground. A repeat request for a
                // pending key returns above, so it is never counted twice.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // Creates the cache directory when needed; the result of mkdirs is not checked.
                dir.mkdirs();
                String filePath = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, filePath);

                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", key);
                intent.putExtra("com.example.player.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so results can be matched to it
                // even after a switchTo.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (intentAutoplay != null) {
                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", intentAutoplay);
                }
                // The overwrite argument only decides whether the cache check above runs; the
                // downloader is always asked with OVERWRITE false.
                intent.putExtra("com.example.player.extra.OVERWRITE", false);
                // text/html is sent as the only unacceptable MIME type for the response.
                java.util.ArrayList<String> badMimeTypes = new java.util.ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // From here the key counts as pending, so a repeat download() for it returns at
                // the top without queueing again.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    public
    boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the counter and pending bookkeeping happen
     * later, when the downloader's CANCELLED result arrives.
     */
    public
    void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", key);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false for no map, an empty key, no cache available, or an item that is not cached,
     * and true otherwise. A missing file only resets the item to not downloaded and READY; an
     * existing file is deleted in the background and the item is updated in the callback.
     */
    public
    boolean deleteFromCache(final String key) {
        boolean b;

        if (cacheMap == null || key == null || key.length() <= 0) {
            b = false;
        }
        else if (!AudioCacheSettings.isCacheAvailable()) {
            b = false;
        }
        else if (!cacheMap.isCached(key)) {
            b = false;
        }
        else {
            final String path;

            path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (!file.exists()) {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
                else {
                    DeleteTask deleteTask = new DeleteTask(
                        new DeleteTask.Callback() {
                            @Override
                            public
                            void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                    );
                    deleteTask.execute(new String[]{path});
                    // Returning true here means the delete was started, not that it succeeded; the
                    // outcome arrives as DELETED or ERROR.
                    return true;
                }
            }
            b = true;
        }
        return b;
    }

    public
    boolean hasItem(String key) {
        boolean b;

        if (cacheMap == null)
            b = false;
        else
            b = cacheMap.contains(key);
        return b;
    }

    public
    boolean isCached(String key) {
        boolean b;

        if (cacheMap == null)
            b = false;
        else
            b = cacheMap.isCached(key);
        return b;
    }

    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Skips files flagged as not found and the current file; otherwise the loader runs with
     * MERGE_AND_DELETE set and the loader receiver does the merge.
     */
    public
    void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                    notfound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent;

                intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public
    void setDownloadProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public
    void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    public
    void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * The same name does nothing. With no current file yet, the new file is adopted and the
     * in-memory entries are merged into it. Otherwise the current map is registered and saved
     * before switching without a merge. For example, with "a" current, switchTo("b") saves "a" and
     * then loads or reuses "b".
     */
    public
    void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    @Override
    public
    IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public
    void onCreate() {
        IntentFilter filter;

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel id "audio_cache" matches the id in getNotificationBuilder; low importance
        // and no lights, vibration or badge keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY_MAP is replaced so this service's status listener is never attached to
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            filter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight markers start empty with the receivers, so the first save or load
                // of any name is accepted.
                saverFilename = "";
            }
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loaderFilename = "";
            }
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public
    void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already unregistered here, so this instance does not handle the
        // results of the save started here.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map that stays registered in cacheMaps from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public
    void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public
    int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name; an action that matches none of the branches is ignored.
        String action = intent.getAction();
        String key;

        if (action.equals("com.example.player.AudioCache.action.START")) {
            // starting the service is all this action does
        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is saved. With ONLY_IF_CHANGED the save
            // happens only when isChanged() is true, for example after a status change that came
            // later than the last save start.
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged())
                saveCache(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            // Without a FILENAME extra the current file is reloaded; startLoader ignores a name
            // already loading.
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // not handled by this service
        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            key = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent intentAutoplay = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, intentAutoplay);
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            key = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteFromCache(key);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless a
        // new start request comes in.
        return Service.START_NOT_STICKY;
    }

    @Override
    public
    void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public
    boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }
}
