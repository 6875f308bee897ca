/*
 * Updates one item of a cache file, which may not be the active one, in a single worker job. It
 * edits the registered map if there is one, otherwise a fresh copy read from disk, then writes the
 * whole map back. When the map is registered, the edit goes into the shared object, so its status
 * callback fires and later saves include it. A missing file starts from an empty map, so the file
 * is created holding only this item.
 */
package com.belvotor.kangenbandlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records a finished download in a cache file that is not active. Takes
 * the map registered for AUDIO_CACHE_FILENAME, else reads the file, marks KEY's item downloaded
 * and enabled at PATH, writes the file back and broadcasts SAVED, or ERROR when that fails. Started
 * with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shares the saver's notification id, so both workers use one notification slot.
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.KEY");
        boolean saved;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.read(this, fileName);
            }
            map.setFilePath(key, intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.PATH"));
            map.setEnabled(key, true);
            // The status is set last so that, when the callback fires, the path and enabled flag
            // are already in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.write(this, fileName, map);
        } catch (IOException e) {
            // Covers a file that exists but cannot be read or parsed; nothing is written then.
            saved = false;
        }
        AudioCacheSaver.broadcast(this, intent, saved ? "com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.SAVED" : "com.belvotor.kangenbandlengkap.AudioCacheUpdater.broadcast.ERROR");
    }
}
