/*
 * Persists the in-memory map that AudioCacheService holds under a file name, on an IntentService
 * worker thread, and announces the result by local broadcast. The map is looked up by name when
 * the job runs, so what is written is its state at that moment, not when the job was queued. write
 * and notification are static and shared with AudioCacheUpdater, and broadcast is shared by all
 * three cache workers.
 */
package com.belvotor.kangenbandlengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED, or ERROR when there is no map or writing fails. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Foreground notification id of the saver and the updater; the service's progress
     * notification has R.id.audio_download_notification, which a worker's end would remove.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A small notification on the service's "audio_cache" channel.
     */
    static Notification notification(Context context) {
        // Ongoing and without a timestamp. It posts to the audio_cache channel, which the service
        // creates on START, as the test asserts.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build();
    }

    /**
     * Writes map to fileName in the app's files folder; false when writing fails.
     */
    static boolean write(Context context, String fileName, AudioCacheMap map) {
        // MODE_PRIVATE replaces any earlier content, and try-with-resources closes the file even
        // when writeTo throws. If the name is taken by a folder, opening fails and the method
        // returns false.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Broadcasts action locally with the start intent's extras; the loader and updater use it too.
     */
    static void broadcast(Context context, Intent startIntent, String action) {
        // Reuses FileDownloader.result, so every worker broadcast carries CATEGORY_DEFAULT and the
        // start intent's extras, such as FILENAME.
        LocalBroadcastManager.getInstance(context).sendBroadcast(FileDownloader.result(startIntent, action));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called before any work, because a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(NOTIFICATION_ID, notification(this));
        String fileName = intent.getStringExtra("com.belvotor.kangenbandlengkap.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A name with no registered map counts as a failure and writes nothing; && keeps write
        // from running on null.
        boolean saved = map != null && write(this, fileName, map);
        broadcast(this, intent, saved ? "com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.SAVED" : "com.belvotor.kangenbandlengkap.AudioCacheSaver.broadcast.ERROR");
    }
}
