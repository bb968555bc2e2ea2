/*
 * There is only one method, so callers can pass a lambda as the listener.
 */
package com.selvario.kou.faouzia;

/** Told by an AudioCacheMap of every change to an entry, with the entry's state after it. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
