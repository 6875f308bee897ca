/*
 * Exercises AudioCacheService through its methods and start intents, with every worker service it
 * starts run to completion by AudioCacheHost.runUntilIdle. Each test begins with a fresh service
 * and an empty broadcast list from prepare. It then checks files on disk, the service's item state
 * and the recorded AudioCache broadcasts, picked out with last. Some tests run worker steps by
 * hand to pin down ordering, such as a change that overlaps a save or a load asked for during a
 * save.
 */
package com.belvotor.kangenbandlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Jobs of the service without downloads: start, delete, items, capacity, save, load, merge, stop
 * and the rules they rest on. Worker services run as AudioCacheHost runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.belvotor.kangenbandlengkap.AudioCache.action.";
    static final String EXTRA = "com.belvotor.kangenbandlengkap.extra.";
    /**
     * Used only as a map key and a source of file names; no test here makes a request to it.
     */
    static final String URL = "http://127.0.0.1/a.mp3";

    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        this.broadcasts = AudioCacheHost.prepare();
        // Started with id 1, so later onStartCommand calls use ids from 2.
        this.controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        this.service = this.controller.get();
    }

    /**
     * The last AudioCache broadcast of that name, or null.
     */
    static Intent last(List<Intent> broadcasts, String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Matches by suffix, so the broadcast prefix does not matter; only AudioCache
            // broadcasts are in the list anyway.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private int receivers() {
        // mReceivers is LocalBroadcastManager's private map keyed by receiver, so its size counts
        // the registered receivers.
        Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(this.service), "mReceivers");
        return receivers.size();
    }

    /**
     * A file of one byte at path, with its folders.
     */
    static File touch(String path) throws Exception {
        File file = new File(path);
        // mkdirs so nested paths such as b/inside can be created.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }

    @Test
    public void startGivesNotStickyRegistersReceiversAndBinds() {
        // A second START, with id 2, on the running service must still answer START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, this.service.onStartCommand(new Intent(ACTION + "START"), 0, 2));
        NotificationManager notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // The one receiver registered by prepare plus four of the service; after destroy only the
        // first remains.
        assertEquals(1 + 4, receivers());
        assertSame(this.service, ((ServiceBinder<?>) this.service.onBind(new Intent())).getService());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemDisabled() throws Exception {
        File file = touch(this.service.getCacheDirectory() + "/a.mp3");
        // Set through cacheMap so the item points at a real file for DELETE to remove.
        this.service.cacheMap.setFilePath(URL, file.getPath());
        this.service.setItemEnabled(URL, true);
        this.service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", URL), 0, 2);
        // Deletion is asynchronous: these assertions hold only after runUntilIdle.
        AudioCacheHost.runUntilIdle();
        assertFalse(file.exists());
        Intent deleted = last(this.broadcasts, "DELETED");
        assertEquals(URL, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        // DELETE keeps the item but disables it and resets it to READY, so a second deleteCached
        // finds nothing to do and returns false.
        assertTrue(this.service.hasItem(URL));
        assertFalse(this.service.getItem(URL).enabled);
        assertEquals(CacheItem.CacheStatus.READY, this.service.getItem(URL).status);
        assertFalse(this.service.deleteCached(URL));
    }

    @Test
    public void failedDeleteGivesErrorWithThePath() throws Exception {
        // File.delete cannot remove a folder that is not empty, which forces the delete to fail.
        File folder = touch(this.service.getCacheDirectory() + "/b/inside").getParentFile();
        this.service.cacheMap.setFilePath(URL, folder.getPath());
        this.service.setItemEnabled(URL, true);
        // deleteCached returns true once an attempt is started, before the result is known.
        assertTrue(this.service.deleteCached(URL));
        AudioCacheHost.runUntilIdle();
        Intent error = last(this.broadcasts, "ERROR");
        assertEquals(URL, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(this.service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // After a failed delete, the item stays enabled.
        assertTrue(this.service.isCached(URL));
    }

    @Test
    public void itemsAreReadAndSetAndStatusChangesAreTold() {
        List<String> heard = new ArrayList<>();
        // The listener hears status changes only; setItemValue, setItemEnabled and setFilePath add
        // nothing to heard.
        this.service.setListener((url, status) -> heard.add(url + " " + status));
        this.service.setItemValue(URL, 7);
        this.service.setItemStatus(URL, CacheItem.CacheStatus.DOWNLOADING);
        // setItemStatusAt overwrites the value 7 with 9 in the same call.
        this.service.setItemStatusAt(URL, 9, CacheItem.CacheStatus.QUEUED);
        this.service.setItemEnabled(URL, true);
        this.service.cacheMap.setFilePath(URL, "/music/a.mp3");
        CacheItem item = this.service.getItem(URL);
        assertEquals(9, item.value);
        assertEquals(CacheItem.CacheStatus.QUEUED, item.status);
        assertTrue(this.service.hasItem(URL));
        assertTrue(this.service.isCached(URL));
        assertEquals("/music/a.mp3", this.service.getCachePath(URL));
        assertEquals("a.mp3", this.service.getItemFileName(URL));
        assertTrue(this.service.getCacheDirectory().endsWith("/Music"));
        assertEquals(Arrays.asList(URL + " DOWNLOADING", URL + " QUEUED"), heard);
        // STATUS_CHANGE broadcasts are delivered on the main looper, so it is idled before
        // looking.
        shadowOf(Looper.getMainLooper()).idle();
        Intent change = last(this.broadcasts, "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
        // Exactly two broadcasts, one per status change; value, enabled and path changes broadcast
        // nothing.
        assertEquals(2, this.broadcasts.size());

        // Reads of an unknown URL give empty results and do not add an item.
        assertFalse(this.service.hasItem("other"));
        assertFalse(this.service.isCached("other"));
        assertEquals("", this.service.getItem("other").url);
        assertEquals("", this.service.getCachePath("other"));
        assertEquals("", this.service.getItemFileName("other"));
    }

    @Test
    public void pastCapacityTheOldestFileIsDeleted() throws Exception {
        File oldest = touch(this.service.getCacheDirectory() + "/0.mp3");
        this.service.cacheMap.setFilePath("u0", oldest.getPath());
        // Fills the map to exactly defaultCacheSize items, u0 plus u1 to size-1; at capacity
        // nothing is dropped yet.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            this.service.setItemValue("u" + i, i);
        }
        assertTrue(oldest.exists());
        // One more new URL makes size+1 items, so the oldest, u0, is evicted and its file deleted.
        this.service.setItemValue("u-last", 0);
        AudioCacheHost.runUntilIdle();
        assertFalse(oldest.exists());
        assertFalse(this.service.hasItem("u0"));
        assertTrue(this.service.hasItem("u1"));
        // The service reports the eviction as a DELETED broadcast with the URL as FROM_URI.
        assertEquals("u0", last(this.broadcasts, "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void rules() {
        // getFileName cuts after the last slash and falls back to the last backslash only when
        // there is no slash, so "x/y\z" keeps its backslash; null gives an empty string and a bare
        // name is returned whole.
        assertEquals("song.mp3", AudioCacheService.getFileName("a/b/song.mp3"));
        assertEquals("y.mp3", AudioCacheService.getFileName("C:\\x\\y.mp3"));
        assertEquals("y\\z", AudioCacheService.getFileName("x/y\\z"));
        assertEquals("", AudioCacheService.getFileName(null));
        assertEquals("plain", AudioCacheService.getFileName("plain"));

        AudioCacheMap map = new AudioCacheMap(4, null);
        AudioCacheService.putCacheMap("rules", map);
        assertSame(map, AudioCacheService.getCacheMap("rules"));
        // Putting null removes the name, and an empty name is never stored.
        AudioCacheService.putCacheMap("rules", null);
        assertNull(AudioCacheService.getCacheMap("rules"));
        AudioCacheService.putCacheMap("", map);
        assertNull(AudioCacheService.getCacheMap(""));

        // isNotFound is false for names that no load has marked.
        assertFalse(AudioCacheService.isNotFound(this.service, ""));
        assertFalse(AudioCacheService.isNotFound(this.service, "rules"));
    }

    @Test
    public void saveCacheWritesTheActiveFile() throws Exception {
        // save-a has no file, yet after the switch it is the active name that SAVE_CACHE writes
        // to.
        this.service.switchCache("save-a", false);
        AudioCacheHost.runUntilIdle();
        this.service.setItemStatus(URL, CacheItem.CacheStatus.READY);
        // An empty FILENAME means the active file, here save-a.
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", ""), 0, 2);
        AudioCacheHost.runUntilIdle();
        File file = this.service.getFileStreamPath("save-a");
        // Read back with the loader's static read, which shows what actually reached disk.
        assertTrue(AudioCacheLoader.read(this.service, "save-a").hasItem(URL));
        assertEquals("save-a", last(this.broadcasts, "SAVED").getStringExtra(EXTRA + "FILENAME"));

        assertTrue(file.delete());
        this.broadcasts.clear();
        // With ONLY_IF_CHANGED and no change since the last save, nothing is written, so the
        // deleted file stays gone and no SAVED arrives.
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        AudioCacheHost.runUntilIdle();
        assertFalse(file.exists());
        assertNull(last(this.broadcasts, "SAVED"));

        // A change made after the saver wrote the file is still to be saved when SAVED comes.
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 4);
        // The saver is started and run by hand, without idling the main looper, so the change
        // below lands after the file is written but before SAVED is handled.
        Service saver = AudioCacheHost.start(shadowOf(this.service.getApplication()).getNextStartedService()).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        this.service.setItemStatus(URL, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheHost.runUntilIdle();
        // This ONLY_IF_CHANGED save must still write, which shows the earlier SAVED did not count
        // the later change as saved.
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 5);
        AudioCacheHost.runUntilIdle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheLoader.read(this.service, "save-a").getItem(URL).status);
    }

    @Test
    public void saverErrorGivesError() throws Exception {
        // A folder at the file's path makes openFileOutput fail, so the saver's write returns
        // false.
        this.service.getFileStreamPath("save-b").mkdirs();
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-b"), 0, 2);
        AudioCacheHost.runUntilIdle();
        assertNotNull(last(this.broadcasts, "ERROR"));
        assertNull(last(this.broadcasts, "SAVED"));
    }

    @Test
    public void switchLoadsTheFileAndKeepsItemsGainedMeanwhile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(4, null);
        // The file is written with AudioCacheSaver.write, which produces what the loader reads.
        saved.setStatus("saved", CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(AudioCacheSaver.write(this.service, "load-a", saved));
        this.service.switchCache("load-a", false);
        // Set before the load runs, so this item exists only in the live map; the loaded items are
        // merged in rather than replacing it.
        this.service.setItemStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
        AudioCacheHost.runUntilIdle();
        assertEquals("load-a", last(this.broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getItem("saved").status);
        assertEquals(CacheItem.CacheStatus.QUEUED, this.service.getItem("meanwhile").status);

        this.broadcasts.clear();
        this.service.switchCache("load-missing", false);
        AudioCacheHost.runUntilIdle();
        // Switching to a file that does not exist ends with an ERROR broadcast.
        assertNotNull(last(this.broadcasts, "ERROR"));
    }

    @Test
    public void loadAskedForDuringASaveStartsAfterIt() throws Exception {
        this.service.switchCache("load-b", false);
        AudioCacheHost.runUntilIdle();
        this.service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        // A LOAD_CACHE sent while the save is still pending is held back: only the saver has been
        // started.
        this.service.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 3);
        List<Intent> started = shadowOf(this.service.getApplication()).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        AudioCacheHost.runUntilIdle();
        // SAVED is recorded before LOADED, so the load waited for the save to finish.
        assertTrue(this.broadcasts.indexOf(last(this.broadcasts, "SAVED")) < this.broadcasts.indexOf(last(this.broadcasts, "LOADED")));
        assertEquals("load-b", last(this.broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeBringsTheOldItemsInAndDeletesTheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(AudioCacheSaver.write(this.service, "old-a", old));
        // The loader is started directly with MERGE_AND_DELETE; the assertions show its items end
        // up in the active map and the file is removed and marked not found.
        this.service.startService(new Intent(this.service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-a").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // A missing file with MERGE_AND_DELETE gives no ERROR and is marked not found as well.
        this.service.startService(new Intent(this.service, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old-missing").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AudioCacheHost.runUntilIdle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getItem("old").status);
        assertFalse(this.service.getFileStreamPath("old-a").exists());
        assertTrue(AudioCacheService.isNotFound(this.service, "old-a"));
        assertEquals("old-a", last(this.broadcasts, "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheService.isNotFound(this.service, "old-missing"));
        assertNull(last(this.broadcasts, "ERROR"));
    }

    @Test
    public void destroyUnregistersAndSavesAChangedMap() throws Exception {
        this.service.switchCache("stop-a", false);
        AudioCacheHost.runUntilIdle();
        this.service.setItemStatus(URL, CacheItem.CacheStatus.READY);
        // Destroying with an unsaved change starts a save, which completes only in the
        // runUntilIdle below.
        this.controller.destroy();
        // Only the receiver registered by prepare remains after destroy.
        assertEquals(1, receivers());
        AudioCacheHost.runUntilIdle();
        assertTrue(AudioCacheLoader.read(this.service, "stop-a").hasItem(URL));
    }
}
