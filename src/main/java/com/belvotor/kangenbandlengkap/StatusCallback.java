package com.belvotor.kangenbandlengkap;

/**
 * Told of every item status change; fileName is the item's URL.
 */
public interface StatusCallback {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
