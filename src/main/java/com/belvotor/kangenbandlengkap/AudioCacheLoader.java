/*
 * Loads one saved cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. onHandleIntent checks for the file first, so a missing file gives FILE_NOT_FOUND
 * rather than an empty map. Otherwise it registers the map from read with
 * AudioCacheService.putCacheMap before broadcasting LOADED, so a receiver of LOADED can already
 * fetch the map by name. read is static so AudioCacheUpdater can reuse it without a running
 * loader.
 */
package com.belvotor.kangenbandlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers
 * it with AudioCacheService.putCacheMap and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * The broadcasts carry the start intent's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map holding the items of fileName; empty when the file does not exist.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The capacity comes from defaultCacheSize and there is no change listener. Files evicted
        // while a long file is read are therefore deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        File file = context.getFileStreamPath(fileName);
        // A missing file yields an empty map rather than an error; onHandleIntent tests for the
        // file itself beforehand.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                map.readFrom(in);
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
        if (!getFileStreamPath(fileName).exists()) {
            AudioCacheSaver.broadcast(this, intent, "com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            return;
        }
        try {
            // A map is registered only when the whole file parsed; a parse failure in readFrom
            // surfaces as IOException and nothing is put.
            AudioCacheService.putCacheMap(fileName, read(this, fileName));
        } catch (IOException e) {
            AudioCacheSaver.broadcast(this, intent, "com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.ERROR");
            return;
        }
        AudioCacheSaver.broadcast(this, intent, "com.belvotor.kangenbandlengkap.AudioCacheLoader.broadcast.LOADED");
    }
}
