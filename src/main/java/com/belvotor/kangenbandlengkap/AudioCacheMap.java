/*
 * Holds the per-URL state of one cache file and serializes it to and from JSON. Every write goes
 * through item(), which creates entries on demand and enforces the capacity. As a result, readFrom
 * and release share the eviction and callback behaviour of live updates. Eviction follows
 * LinkedHashMap insertion order, not last access, so updating an existing URL does not protect it.
 * The change listener hears of deleted files, and statusCallback hears every setStatus, including
 * those made while reading a file or merging another map.
 */
package com.belvotor.kangenbandlengkap;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL in insertion order. Every setter creates the item
 * when the URL is new; past size items the oldest one is dropped and its file deleted. Methods are
 * synchronized because the worker services read and write maps on their own threads.
 */
public class AudioCacheMap {

    /**
     * Called only when an evicted item's file existed; success is the result of File.delete.
     */
    interface MapChangeListener {
        /**
         * url is the dropped item's URL, path its file.
         */
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, any item added is evicted again at once: the put makes the size 1, which is
     * greater than 0, and the oldest item is the one just added. The shared map therefore stays
     * empty.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Not final; when it is null, evictions still delete files but report nothing.
     */
    MapChangeListener changeListener;
    /**
     * Null unless set; setStatus calls it while holding this map's lock, on whatever thread made
     * the change.
     */
    StatusCallback statusCallback;
    /**
     * Maximum item count; it is checked only when a new URL is added.
     */
    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int size, MapChangeListener listener) {
        this.size = size;
        this.changeListener = listener;
    }

    /**
     * Returns the item for url, created if new. A new item past the capacity drops the oldest one.
     */
    private CacheItem item(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            this.items.put(url, item);
            // One removal per insertion is enough because each insertion grows the map by one. For
            // example, with size 2, adding a, b and then c gives 3 > 2, so a is removed and b, c
            // remain.
            if (this.items.size() > this.size) {
                Iterator<CacheItem> oldest = this.items.values().iterator();
                CacheItem removed = oldest.next();
                oldest.remove();
                // The item leaves the map either way; its file is deleted and reported only if it
                // exists.
                File file = new File(removed.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (this.changeListener != null) {
                        this.changeListener.onFileDeleted(removed.url, removed.path, deleted);
                    }
                }
            }
        }
        return item;
    }

    synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        // item() may evict another entry before this status is set.
        item(url).status = status;
        if (this.statusCallback != null) {
            // The callback fires even when the status is unchanged, since no comparison is made.
            this.statusCallback.onStatusChanged(url, status);
        }
    }

    synchronized void setStatusAt(String url, int value, CacheItem.CacheStatus status) {
        // The value is set before setStatus so the callback's caller sees both; Java monitors are
        // re-entrant, so the nested synchronized call does not block.
        item(url).value = value;
        setStatus(url, status);
    }

    synchronized void setEnabled(String url, boolean enabled) {
        item(url).enabled = enabled;
    }

    synchronized void setValue(String url, int value) {
        item(url).value = value;
    }

    synchronized void setFilePath(String url, String path) {
        item(url).path = path;
    }

    synchronized boolean hasItem(String url) {
        return this.items.containsKey(url);
    }

    /**
     * True when the item is present and enabled, whether or not it has a path.
     */
    synchronized boolean isCached(String url) {
        CacheItem item = this.items.get(url);
        return item != null && item.enabled;
    }

    synchronized String getFilePath(String url) {
        CacheItem item = this.items.get(url);
        // Returns an empty string rather than null for an unknown URL.
        return item != null ? item.path : "";
    }

    synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        // An unknown URL gets a fresh detached item, so changes made to it never reach the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getItemFileName(String url) {
        return AudioCacheService.getFileName(getFilePath(url));
    }

    /**
     * The public music folder that downloads go to.
     */
    String getDirectory() {
        // Not synchronized because it reads no map state.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The download target for url: the last segment of its path inside getDirectory().
     */
    String createFileName(String url) {
        // Uri.getLastPathSegment ignores query and fragment, so a URL whose path ends in a.mp3 and
        // carries a query string still gives the music folder plus /a.mp3.
        return getDirectory() + "/" + Uri.parse(url).getLastPathSegment();
    }

    /**
     * Puts every item of other into this map through the setters, so callbacks and capacity
     * apply, with other's item winning for the same URL; then empties other.
     */
    synchronized void release(AudioCacheMap other) {
        // Locks this map, then other. Path and enabled are set before setStatusAt, as in readFrom,
        // so by the time the status callback fires the item is complete.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                setFilePath(item.url, item.path);
                setEnabled(item.url, item.enabled);
                setStatusAt(item.url, item.value, item.status);
            }
            // other is cleared directly, bypassing its listener, so its items' files stay; only
            // this map's capacity can delete files here.
            other.items.clear();
        }
    }

    /**
     * Writes all items as one JSON array of {url, path, enabled, status, value}.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : this.items.values()) {
                JSONObject object = new JSONObject();
                object.put("url", item.url);
                object.put("path", item.path);
                object.put("enabled", item.enabled);
                // The status is stored by enum name and read back with valueOf, so renaming a
                // constant breaks loading of files written before the rename.
                object.put("status", item.status.name());
                object.put("value", item.value);
                array.put(object);
            }
            // The whole array is built in memory and written in one call; the stream is left open
            // for the caller to close.
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads items written by writeTo into this map.
     */
    synchronized void readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is gathered in memory first, because JSONArray parses from a String.
        for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        try {
            // Items are added in file order, which restores insertion order and thus eviction
            // order. A file with more items than the capacity keeps only the last ones and deletes
            // the files of the earlier ones.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String url = object.getString("url");
                setFilePath(url, object.getString("path"));
                setEnabled(url, object.getBoolean("enabled"));
                // A missing key or wrong type throws JSONException, which becomes an IOException
                // below; items read before the bad entry stay in the map.
                setStatusAt(url, object.getInt("value"), CacheItem.CacheStatus.valueOf(object.getString("status")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
