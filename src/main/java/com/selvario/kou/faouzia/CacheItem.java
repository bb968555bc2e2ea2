/*
 * Holds one track's cache entry as plain mutable fields, starting as state NONE, not downloaded,
 * an empty file name and progress 0. empty() gives such a blank entry and copy() a separate
 * duplicate.
 */
package com.selvario.kou.faouzia;

/**
 * One entry of an AudioCacheMap: the state of a track in the cache, whether its file is downloaded,
 * the file's name (resolved against the cache folder by AudioCacheService.getFilePath) and the
 * stored progress/position.
 */
public class CacheItem {

    /** The constant names travel in AudioCache STATUS_CHANGE broadcasts and in the cache file. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /** A fresh entry with nothing cached, for a key the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a caller can change the copy without touching the map's entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
