/*
 * Drives the download path end to end against a local HttpServer. The server serves three bodies:
 * a full audio file, an HTML page, and an audio file that stalls halfway. Each test starts a
 * download through AudioCacheService and drains the queued work with AudioCacheHost.runUntilIdle.
 * It then checks the cache file, the item status, the broadcast names, the notification count and
 * whether the autoplay PendingIntent was sent. tearDown releases the stalled handler before
 * stopping the server, so no handler thread is left waiting on the latch.
 */
package com.belvotor.kangenbandlengkap;

import static com.belvotor.kangenbandlengkap.AudioCacheServiceTest.ACTION;
import static com.belvotor.kangenbandlengkap.AudioCacheServiceTest.EXTRA;
import static com.belvotor.kangenbandlengkap.AudioCacheServiceTest.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Download jobs against a small HTTP server on 127.0.0.1, with the real FileDownloader and the
 * workers it leads to run as AudioCacheHost runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * All zero bytes: the tests compare only the length and exact equality, and the slow handler
     * splits the body into two 10000-byte halves.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Holds the /slow.mp3 handler after its first half; released either by the test or by
     * tearDown.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;
    private PendingIntent autoplay;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back for every request.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length tells the client the full size up front, here 20000 bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        this.server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // With this server a length of 0 means chunked output; closing at once sends an empty
            // body under a text/html type.
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        // Half the body, then the rest once the test lets it go.
        this.server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, BODY.length / 2);
                out.flush();
                // The wait is capped at 10 seconds and its result is ignored, so the second half
                // is written even if the latch is never released.
                this.slowRest.await(10, TimeUnit.SECONDS);
                out.write(BODY, BODY.length / 2, BODY.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
        this.server.start();
        this.broadcasts = AudioCacheHost.prepare();
        this.service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1).get();
        // The "play" action is what autoplaySent looks for among the application's sent
        // broadcasts.
        this.autoplay = PendingIntent.getBroadcast(this.service, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void tearDown() {
        // Counting down first lets a stalled /slow.mp3 handler finish before the server stops.
        this.slowRest.countDown();
        this.server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    private int notifications() {
        return shadowOf((NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            // Keeps only the first word of each description, e.g. "DOWNLOADED …" becomes
            // "DOWNLOADED".
            names.add(AudioCacheHost.describe(intent).split(" ")[0]);
        }
        // STATUS_CHANGE broadcasts are dropped so the assertions compare only the event sequence.
        names.removeIf("STATUS_CHANGE"::equals);
        return names;
    }

    private boolean autoplaySent() {
        for (Intent intent : shadowOf(this.service.getApplication()).getBroadcastIntents()) {
            if ("play".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadWritesTheFileAndSavesTheCache() throws Exception {
        // Switches to cache "dl" and drains, then clears broadcasts so only those from the
        // download remain.
        this.service.switchCache("dl", false);
        AudioCacheHost.runUntilIdle();
        this.broadcasts.clear();
        String url = url("/a.mp3");
        this.service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", this.autoplay), 0, 2);
        // The notification is already posted when onStartCommand returns, before any queued work
        // runs.
        assertEquals(1, notifications());
        AudioCacheHost.runUntilIdle();
        File file = new File(this.service.getCachePath(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), names());
        Intent downloaded = last(this.broadcasts, "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(this.service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getItem(url).status);
        // The notification is gone once the download and save have finished.
        assertEquals(0, notifications());
        assertTrue(autoplaySent());
    }

    @Test
    public void notFoundAndHtmlGiveErrors() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            // The request is accepted even for a missing path or an HTML page; the failure arrives
            // later as an ERROR broadcast naming the URL.
            assertTrue(this.service.downloadQuietly(url));
            AudioCacheHost.runUntilIdle();
            assertTrue(last(this.broadcasts, "ERROR").getStringExtra(EXTRA + "FILE").contains(url));
            assertEquals(CacheItem.CacheStatus.ERROR, this.service.getItem(url).status);
            assertFalse(new File(this.service.getCachePath(url)).exists());
        }
        // An empty URL is refused at once rather than reported through a broadcast.
        assertFalse(this.service.downloadQuietly(""));
        assertEquals(0, notifications());
    }

    @Test
    public void alreadyCachedIsNotDownloadedAgain() throws Exception {
        String url = url("/a.mp3");
        this.service.downloadQuietly(url);
        AudioCacheHost.runUntilIdle();
        this.broadcasts.clear();
        assertTrue(this.service.downloadQuietly(url));
        // No downloader service is started for a URL that is already cached.
        assertNull(shadowOf(this.service.getApplication()).peekNextStartedService());
        // Only the main looper is idled, which is enough for ALREADY_IN_CACHE to be delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), names());
        assertEquals(CacheItem.CacheStatus.READY, this.service.getItem(url).status);
        assertEquals(0, notifications());
    }

    @Test
    public void stoppingTheDownloaderCancels() throws Exception {
        String url = url("/slow.mp3");
        this.service.downloadQuietly(url);
        // The downloader is started by hand instead of through runUntilIdle, so the test can
        // destroy it mid-transfer.
        ServiceController<? extends Service> downloader = AudioCacheHost.start(shadowOf(this.service.getApplication()).getNextStartedService());
        File file = new File(this.service.getCachePath(url));
        // Polls up to 200 × 50 ms, about 10 seconds, until the first half reaches the file.
        for (int i = 0; i < 200 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        downloader.destroy();
        this.slowRest.countDown();
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        AudioCacheHost.runUntilIdle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, this.service.getItem(url).status);
        assertFalse(this.service.isPending(url));
        // The partly written file is deleted on cancel.
        assertFalse(file.exists());
        assertEquals(0, notifications());
    }

    @Test
    public void downloadForAnInactiveFileIsRecordedThere() throws Exception {
        this.service.switchCache("upd-a", false);
        AudioCacheHost.runUntilIdle();
        String url = url("/a.mp3");
        // The download is queued while upd-a is active, then upd-b becomes active before the work
        // drains.
        this.service.download(url, false, true, this.autoplay);
        this.service.switchCache("upd-b", false);
        AudioCacheHost.runUntilIdle();
        // Reading upd-a back from storage shows the result was recorded in the cache that was
        // active when the download was requested.
        CacheItem item = AudioCacheLoader.read(this.service, "upd-a").getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.enabled);
        assertTrue(new File(item.path).exists());
        assertNotNull(last(this.broadcasts, "DOWNLOADED"));
        assertTrue(autoplaySent());
        assertEquals(0, notifications());
    }
}
