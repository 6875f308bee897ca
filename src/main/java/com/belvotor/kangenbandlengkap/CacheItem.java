/*
 * A plain mutable record whose fields AudioCacheMap reads and writes under its own lock; the item
 * has no locking of its own.
 */
package com.belvotor.kangenbandlengkap;

/**
 * One entry of an AudioCacheMap: a remote URL and the local file it is cached in.
 */
public class CacheItem {

    public enum CacheStatus {
        QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    final String url;
    /**
     * Starts empty rather than null, so writeTo always has a path to store and readFrom always
     * finds one.
     */
    String path = "";
    boolean enabled;
    CacheStatus status = CacheStatus.READY;
    int value;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * An item with an empty URL and path, returned for URLs that are not in a map.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
