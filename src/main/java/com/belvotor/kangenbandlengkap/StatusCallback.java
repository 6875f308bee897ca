/*
 * Has a single method, so tests can pass it as a lambda; AudioCacheMap calls it while holding the
 * map's lock.
 */
package com.belvotor.kangenbandlengkap;

/**
 * Told of every item status change, with the item's URL.
 */
public interface StatusCallback {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
