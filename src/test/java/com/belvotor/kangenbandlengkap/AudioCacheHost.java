/*
 * Drives AudioCacheService inside Robolectric as a small command-line harness and lends its setup
 * and scheduling helpers to AudioCacheServiceTest. prepare resets process-wide singletons and
 * installs a receiver that records broadcasts. runUntilIdle stands in for Android's scheduler,
 * alternating the main looper, paused AsyncTasks and each queued worker service until a full pass
 * finds nothing to do. Each worker service is built from the component class name in its started
 * intent. Output is printed only after the service is destroyed and its last jobs have run.
 */
package com.belvotor.kangenbandlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: does Android's part for AudioCacheService under Robolectric. It creates the service,
 * sends START and then each step of -Dsteps ("ACTION[=value]" or "switch=name"), runs every
 * service that the program starts and the main looper until nothing more happens, prints each
 * AudioCache broadcast with its extras, and destroys the service at the end.
 * mvn -q test -Dtest=AudioCacheHost -Dsteps="switch=songs DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    /**
     * Only these suffixes of the AudioCache.broadcast prefix are recorded; actions with other
     * prefixes, such as the workers' own broadcasts, do not match the filter.
     */
    private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED"};

    /**
     * Runs AsyncTasks when runUntilIdle asks, as Android's background threads would.
     */
    private static PausedExecutorService asyncTasks;

    /**
     * Sets up the host and returns the list that every AudioCache broadcast is added to.
     */
    static List<Intent> prepare() {
        // Each run is a new process: no broadcast manager and no cache maps yet.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the service's static map registry so maps registered by an earlier test do not
        // carry over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        asyncTasks = new PausedExecutorService();
        // AsyncTasks such as FileDeleteTask then wait in this executor until runAll runs them.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.belvotor.kangenbandlengkap.AudioCache.broadcast." + name);
        }
        // Broadcasts built with FileDownloader.result carry CATEGORY_DEFAULT, and a filter matches
        // only if it lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // LocalBroadcastManager delivers on the main looper, so entries appear here only
                // after that looper is idled.
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    /**
     * Runs the main looper, AsyncTasks and each started worker service until none has work left.
     */
    static void runUntilIdle() throws Exception {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            // runAll returns the number of tasks it ran; any work marks the pass busy, because a
            // task's onPostExecute may queue more work.
            busy = asyncTasks.runAll() > 0;
            // Takes one started service per pass and removes it from the queue, so services
            // started while it runs are picked up in later passes.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                busy = true;
                ServiceController<? extends Service> worker = start(intent);
                // An IntentService handles its intent on its own looper, held in the framework's
                // private mServiceLooper field, which must be idled separately from the main
                // looper.
                shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
                // Destroyed right after its one intent, so each job runs in a fresh instance.
                worker.destroy();
                // Android removes the notification of a foreground service that has ended.
                worker.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
        }
    }

    /**
     * Creates the started service and hands it its intent; an IntentService then works on its own
     * thread.
     */
    static ServiceController<? extends Service> start(Intent intent) throws Exception {
        // Works only for explicit intents; the component's class must load and be a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    static String describe(Intent intent) {
        // Keeps the last dot-separated part of the action and of each extra key; for example, a
        // SAVED broadcast with a FILENAME extra of songs prints as "SAVED FILENAME=songs".
        StringBuilder text = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        List<Intent> broadcasts = prepare();
        // Uses start id 1, so the steps count from 2.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.belvotor.kangenbandlengkap.AudioCache.action.START")).create().startCommand(0, 1);
        AudioCacheService service = controller.get();
        int startId = 1;
        // An empty -Dsteps splits into one empty step, which sends nothing but still runs
        // runUntilIdle.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            // Splits at the first '=' only, so a value that itself contains '=' stays whole.
            String[] parts = step.split("=", 2);
            String value = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("switch")) {
                // A switch step calls the service directly, with false as the second argument,
                // rather than sending an intent.
                service.switchCache(value, false);
            } else if (!parts[0].isEmpty()) {
                Intent intent = new Intent("com.belvotor.kangenbandlengkap.AudioCache.action." + parts[0]);
                // Actions ending in _CACHE take the value as FILENAME and all others as FROM_URI;
                // for example, SAVE_CACHE=songs sets FILENAME to songs.
                intent.putExtra(parts[0].endsWith("_CACHE") ? "com.belvotor.kangenbandlengkap.extra.FILENAME" : "com.belvotor.kangenbandlengkap.extra.FROM_URI", value);
                service.onStartCommand(intent, 0, ++startId);
            }
            runUntilIdle();
        }
        // Runs again after destroy so that jobs the service starts while stopping, such as a final
        // save, complete before printing.
        controller.destroy();
        runUntilIdle();
        for (Intent intent : broadcasts) {
            System.out.println(describe(intent));
        }
    }
}
