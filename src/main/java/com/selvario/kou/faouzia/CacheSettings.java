/*
 * Fixed cache switches served by static methods: caching is on and automatic re-download of queued
 * tracks is off.
 */
package com.selvario.kou.faouzia;

/** The offline cache's switches, read by the screens' cache sync. */
public final class CacheSettings {

    /**
     * The class has only static members, and the private constructor keeps it from being created.
     */
    private CacheSettings() {
    }

    /** Cached files count as present (when false, every sync drops all downloaded tracks). */
    public static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Whether a sync re-issues the download of every QUEUED track. Off: a download starts only when
     * asked for, and a sync does not start a second download of a track that is still queued.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
