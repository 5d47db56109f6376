/*
 * Exercises the audio cache service end to end against a local HTTP server on a free loopback
 * port. The server sends 3000-byte audio bodies, a 404 for paths under /missing, an HTML content
 * type for .html paths, and a 65536-byte body for /slow paths that stalls after its first 1000
 * bytes. A local receiver collects every cache broadcast into a list, which the tests search by
 * action suffix. Each test gets its service from newService, which first resets the named cache
 * maps so an earlier service's entries do not carry over. The two latches let the cancel test stop
 * the slow response mid-transfer and resume it after cancelling.
 */
package com.brameto.lagujikustikoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for extras whose keys are not exposed as constants; names such as AUTOPLAY or
     * FILENAME are appended to form the full key.
     */
    private static final String EXTRA = "com.brameto.lagujikustikoffline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidSystem system = new AndroidSystem();
    /**
     * Every broadcast received, in arrival order; tests clear it before a step when a new event
     * must be told apart from an older one with the same action.
     */
    private final List<Intent> events = new ArrayList<>();
    private AudioCacheService service;
    /**
     * Counted down by the server once a slow response has sent its first 1000 bytes, so the test
     * knows the download is in flight before it cancels.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Keeps the slow response open until the test has cancelled; the server waits at most 5
     * seconds, so a failing test does not block the server thread for ever.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Counts every request the server receives, so the overwrite step can tell a real second
     * download from a cache hit.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            // Slow paths get a larger body so that part of it is still unsent when the download is
            // cancelled.
            byte[] body = new byte[slow ? 65536 : 3000];
            body[1] = 42;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path gets a 404 with a full body, while a .html path gets a 200 with an
            // HTML type, so the two failure cases reject on status and on content type
            // respectively.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (slow) {
                    out.write(body, 0, 1000);
                    out.flush();
                    requested.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                // For slow responses the first 1000 bytes are already out, so this writes the
                // remaining 64536 from offset 1000; otherwise it writes all 3000 bytes from offset
                // 0.
                out.write(body, slow ? 1000 : 0, body.length - (slow ? 1000 : 0));
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.brameto.lagujikustikoffline.AudioCache.broadcast." + event);
        }
        // An intent that carries categories matches a filter only if the filter lists each of
        // them, so the default category must be added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this receiver from collecting broadcasts sent during later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (service != null) {
            service.onDestroy();
        }
        server.stop(0);
    }

    /** A new service, as in a new process: the old one goes, with the maps registered by name. */
    private AudioCacheService newService(String... fileNames) {
        // The previous service is destroyed first, as a process would end, before the maps are
        // reset and a new one is created.
        if (service != null) {
            service.onDestroy();
        }
        for (String fileName : fileNames) {
            AudioCacheService.putCacheMap(fileName, null);
        }
        // The instance returned is the one held by the binder's serviceRef, as a bound client
        // would reach it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        return binder.serviceRef.get();
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        // Pending services are run after the command so that the work it starts finishes before
        // the caller asserts.
        service.onStartCommand(new Intent("com.brameto.lagujikustikoffline.AudioCache.action." + action).putExtra(extra, value), 0, 1);
        system.runServices();
    }

    private Intent event(String name) {
        for (Intent intent : events) {
            // The first intent whose action ends in the given name wins, so with several events of
            // one kind the oldest is returned; callers clear events when that matters.
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    private Intent awaitEvent(String name) {
        system.await(() -> event(name) != null);
        return event(name);
    }

    @Test
    public void downloadsAutoplaysFindsInCacheAndDeletes() throws Exception {
        AudioCacheService service = newService("a.dat");
        // Making a.dat the current file is what the overwrite step relies on when it expects the
        // SAVED broadcast to name a.dat.
        service.setCurrentFile("a.dat");
        String url = base + "song.mp3";
        // Autoplay is a broadcast with a test-only action, so its firing after the download can be
        // seen among the shadow application's sent broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // The saved path arrives in the DOWNLOADED extra; the file must sit directly in the cache
        // directory and hold all 3000 bytes.
        String path = awaitEvent("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(3000, file.length());
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        service.cancelDownload(url); // only queued or downloading items are cancelled
        assertNull(shadowOf(app).peekNextStartedService());

        // A second download of a cached URL answers with ALREADY_IN_CACHE and the same path,
        // without a request, and takes the service out of the foreground.
        start(service, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(path, event("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked to overwrite, it downloads again
        events.clear();
        // OVERWRITE bypasses the cache: the request count reaches 2 and, since a.dat is current,
        // the updated cache is saved to it.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(EXTRA + "OVERWRITE", true), 0, 1);
        awaitEvent("DOWNLOADED");
        assertEquals(2, requests.get());
        assertEquals("a.dat", awaitEvent("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Delete removes both the file on disk and the item's downloaded flag.
        start(service, "DELETE", AudioCacheService.EXTRA_FROM_URI, url);
        assertEquals(url, awaitEvent("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void failedDownloadsEndInError() {
        AudioCacheService service = newService();
        // Both failure shapes must end in ERROR, leave the item in the ERROR state and leave no
        // file at the item's path.
        for (String url : new String[] {base + "missing.mp3", base + "page.html"}) {
            events.clear();
            start(service, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, url);
            assertNotNull(awaitEvent("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.isDownloaded(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        // offline: nothing is downloaded
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, enqueueDownload refuses at once and the URL is not reported as
        // available.
        assertFalse(service.enqueueDownload(base + "offline.mp3", false, false, null));
        assertFalse(service.isAvailable(base + "offline.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = newService();
        String url = base + "slow.mp3";
        // download only starts a downloader intent; the test takes that intent and delivers it
        // itself.
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        // Delivered by hand, so the download runs on the worker while this thread cancels it.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        // Waiting here guarantees the cancel arrives while the transfer is blocked after 1000
        // bytes.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // The cancel also starts an intent for the downloader; delivering it as start id 2 while
        // the first is still running checks that a running download is stopped, and only then is
        // the server released.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.countDown();
        // Once the item is CANCELLED, neither the final file nor its temporary file, the path plus
        // TEMP_SUFFIX, may remain.
        system.await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        String path = download.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + FileDownloader.TEMP_SUFFIX).exists());
        assertFalse(service.isDownloaded(url));
        downloader.onDestroy();
    }

    @Test
    public void savesAndLoadsTheCacheFile() {
        AudioCacheService service = newService("t1.dat");
        // A paused item with progress 1234 and a downloaded item, so both progress and state and
        // the downloaded flag are checked after the round trip.
        service.setItemProgressState(base + "a.mp3", 1234, CacheItem.CacheState.PAUSED);
        service.setItemDownloaded(base + "b.mp3", true);
        start(service, "SAVE_CACHE", EXTRA + "FILENAME", "t1.dat");
        assertEquals("t1.dat", event("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("t1.dat").exists());
        String path = service.getFilePath(base + "b.mp3");

        // Resetting t1.dat's map means the values asserted below must come from the file written
        // above.
        AudioCacheService loaded = newService("t1.dat");
        // Setting the current file starts a load; running services lets it finish and send LOADED.
        loaded.setCurrentFile("t1.dat");
        system.runServices();
        assertNotNull(event("LOADED"));
        assertEquals(1234, loaded.getItem(base + "a.mp3").progress);
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getItem(base + "a.mp3").state);
        assertTrue(loaded.isDownloaded(base + "b.mp3"));
        // The reloaded item points at the same file path it had before saving.
        assertEquals(path, loaded.getFilePath(base + "b.mp3"));

        // Loading a file that does not exist ends in an ERROR broadcast.
        start(loaded, "LOAD_CACHE", EXTRA + "FILENAME", "none.dat");
        assertNotNull(event("ERROR"));
        // A request with no extras at all ends in the loader's ERROR, without a crash
        app.startService(new Intent(app, AudioCacheLoader.class));
        system.runServices();
        // The failed loads leave the items already loaded untouched.
        assertTrue(loaded.isDownloaded(base + "b.mp3"));
    }

    @Test
    public void mergesAnOldCacheFileIntoTheCurrentOneAndDeletesIt() {
        AudioCacheService old = newService("old.dat");
        // old.dat holds two entries, both STOPPED, one of which also appears in the current map.
        old.setItemState(base + "old.mp3", CacheItem.CacheState.STOPPED);
        old.setItemState(base + "both.mp3", CacheItem.CacheState.STOPPED);
        start(old, "SAVE_CACHE", EXTRA + "FILENAME", "old.dat");
        assertNotNull(event("SAVED"));

        AudioCacheService service = newService("old.dat", "current.dat");
        service.setCurrentFile("current.dat");
        // Where both maps hold a key, the current map's QUEUED state must survive the merge; keys
        // only in old.dat are added.
        service.setItemState(base + "both.mp3", CacheItem.CacheState.QUEUED);
        service.requestMergeAndDelete("old.dat");
        // The merge runs in the background; old.dat disappearing shows it finished and deleted the
        // merged file.
        system.await(() -> !app.getFileStreamPath("old.dat").exists());
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(base + "old.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(base + "both.mp3").state);
        // The merged entry is visible through the static map registered as current.dat, not only
        // through the service.
        assertTrue(AudioCacheService.getCacheMap("current.dat").isAvailable(base + "old.mp3"));
        service.requestMergeAndDelete("old.dat"); // done once only
        // With old.dat gone, a second merge request starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void oldestEntryIsDroppedWithItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        // A map holding at most one entry, whose removal listener records each key with its
        // success flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, filePath, success) -> removed.add(key + " " + success));
        map.setDownloaded("http://h/a.mp3", true);
        File file = new File(map.getFilePath("http://h/a.mp3"));
        // The file is created by hand, as a download would leave it, so eviction has a real file
        // to delete.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A second key exceeds the capacity of 1, so the oldest entry, a.mp3, is dropped, its file
        // deleted and the listener told of success.
        map.setState("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.isAvailable("http://h/a.mp3"));
        assertFalse(file.exists());
        assertEquals("[http://h/a.mp3 true]", removed.toString());
    }
}
