/*
 * Drives AudioCacheService end to end against a loopback HttpServer: /ep.mp3 sends its body in two
 * writes and, when the request has a query, waits between them for the test's cancel; /missing.mp3
 * answers 404. A receiver records every cache and progress broadcast in order, and helpers pull
 * the next intent the service started and run it by hand, then idle the main looper so posted
 * broadcasts arrive. setUp must reset the broadcast manager before registering, and tearDown
 * clears the statically registered cache maps so each test starts empty.
 */
package com.mivorio.dev453956.app932755;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with FileDownloader against a loopback server, and the cache file through
 * AudioCacheSaver and AudioCacheLoader. The started services are run as Android would, each
 * intent through its own service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 300000 zero bytes; only the length is compared with the downloaded file.
     */
    private static final byte[] AUDIO = new byte[300000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down once the first 1000 bytes are flushed; the broken-transfer test also reads its
     * count to tell the first request from the retry.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds a queried /ep.mp3 request after its first part until the test has cancelled.
     */
    private final CountDownLatch cancelDone = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // A fresh LocalBroadcastManager: services other tests left running must not answer here.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance nulled, the next getInstance builds a new manager with no
        // receivers.
        instance.set(null, null);
        // Downloads need mounted external storage; one test switches it to unmounted to see a
        // request refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced, then sent as 1000 bytes, an optional pause, and the
            // remaining 299000.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                firstPartSent.countDown();
                // Only a URL with a query, such as ?slow, pauses here, for at most 5 s; plain
                // /ep.mp3 streams straight through.
                if (exchange.getRequestURI().getQuery() != null)
                    cancelDone.await(5, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.createContext("/missing.mp3", exchange -> {
            // Length -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // The progress action is written out as a string; the other four come from
        // AudioCacheService's constants.
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                "com.mivorio.dev453956.app932755.FileDownloader.broadcast.PROGRESS"})
            filter.addAction(action);
        // Lets broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, never started: tests call the service's methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
        // The cache maps are held statically by file name, so both names used in these tests are
        // cleared.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast36081_cache.dat", null);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Takes the next intent queued by startService and asserts it targets the expected class,
        // failing if nothing was started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void idle() {
        // Runs what was posted to the main looper, such as local broadcasts sent asynchronously.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the download the service started last through its own FileDownloader, as Android would. */
    private void runNextDownload() {
        Intent download = nextStarted(FileDownloader.class);
        // onHandleIntent runs on the test thread here, so the whole transfer ends before idle
        // delivers its broadcasts.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        return actions;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileAfterProgress() {
        String url = base + "/ep.mp3";
        // True means the request was accepted and a FileDownloader intent was started.
        assertTrue(service.download(url, false));
        runNextDownload();

        assertEquals("PROGRESS", actions().get(0));
        // Progress must come first and DOWNLOADED last, with any further progress in between.
        assertEquals("DOWNLOADED", actions().get(actions().size() - 1));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isInCache(url));
        File file = new File(service.getFilePath(url));
        assertEquals(AUDIO.length, file.length());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutAFile() throws Exception {
        // The ?slow query makes the server pause after the first 1000 bytes until cancelDone.
        final String url = base + "/ep.mp3?slow";
        service.download(url, false);
        final Intent download = nextStarted(FileDownloader.class);
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The transfer runs on its own thread so the test can cancel while it is blocked mid-body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));
        // Delivers what the worker posted so far before the status is checked as DOWNLOADING.
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        // cancelDownload starts FileDownloader again; the new intent goes to the instance that is
        // busy downloading, as start id 2.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Only now does the server send the rest, so the cancel is in place before the transfer
        // could finish.
        cancelDone.countDown();
        worker.join(5000);
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        // The partial file must be gone, not merely left short.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aCancelLetsTheDownloadQueuedBehindItRun() throws Exception {
        String first = base + "/ep.mp3?slow";
        String second = base + "/ep.mp3";
        service.download(first, false);
        service.download(second, false);
        Intent firstDownload = nextStarted(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, firstDownload).create().get();
        // The IntentService's own worker runs the queue, one intent after the other.
        downloader.onStartCommand(firstDownload, 0, 1);
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        assertTrue(firstPartSent.await(5, TimeUnit.SECONDS));

        service.cancelDownload(first);
        // The cancel reaches the same instance as start id 3 while the first download is still
        // blocked.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 3);
        // A service that stops itself is destroyed by the system, and its queue with it.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        cancelDone.countDown();
        // Polls for at most 5 s, idling the looper each round so the worker's broadcasts are
        // delivered, until the second download completes.
        long end = System.currentTimeMillis() + 5000;
        while (service.getStatus(second) != CacheItem.CacheState.DOWNLOADED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(first));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(second));
        assertEquals(AUDIO.length, new File(service.getFilePath(second)).length());
        // This instance has no controller, so the test destroys it to end its worker.
        downloader.onDestroy();
    }

    @Test
    public void downloadsThatStartNothingLeaveTheForeground() throws Exception {
        String url = base + "/ep.mp3";
        service.download(url, false);
        runNextDownload();
        // With the one download finished, nothing keeps the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A URL already downloaded is accepted but starts no FileDownloader, and the foreground
        // stays left.
        assertTrue(service.download(url, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the request is refused, and the foreground must still be left.
        assertFalse(service.download(base + "/other.mp3", false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBrokenTransferLeavesNoFileAndTheRetryGetsItWhole() throws Exception {
        String url = base + "/broken.mp3";
        server.createContext("/broken.mp3", exchange -> {
            // The first request finds the latch at 1 and breaks off; any later request finds 0 and
            // is the retry.
            boolean retry = firstPartSent.getCount() == 0;
            firstPartSent.countDown();
            // Length 0 makes the response chunked, so no total length is declared.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(AUDIO, 0, retry ? AUDIO.length : 1000);
            exchange.getResponseBody().flush();
            if (!retry)
                throw new IOException("broken off"); // the server drops the connection mid-chunk
            exchange.close();
        });
        service.download(url, false);
        runNextDownload();
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        // The bytes received before the break must not survive as a file.
        assertFalse(new File(service.getFilePath(url)).exists());

        service.download(url, false);
        // The same URL is downloaded again from scratch and ends whole.
        runNextDownload();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        assertEquals(AUDIO.length, new File(service.getFilePath(url)).length());
    }

    @Test
    public void notFoundEndsErrorWithTheMessageForBothScreens() {
        String url = base + "/missing.mp3";
        service.download(url, false);
        runNextDownload();

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        // The error broadcast is the last one received.
        Intent error = received.get(received.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
        // The message is built from the status code and its reason phrase.
        assertEquals("HTTP 404 Not Found", error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The failing URL travels with the error so the receiver can tell which download failed.
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void cacheIsSavedLoadedBackAndMergedOnce() throws Exception {
        service.switchCache("audio_cache.dat");
        // switchCache starts AudioCacheLoader, which is run by hand before the service's map is
        // written to.
        Intent load = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        idle();
        service.setProgressAndStatus("http://a/1.mp3", 4200, CacheItem.CacheState.PAUSED);

        // requestSave starts AudioCacheSaver, run by hand the same way.
        AudioCacheService.requestSave(app, service);
        Intent save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        idle();
        assertTrue(actions().contains("SAVED"));

        // Loaded back into a fresh map, the entry is there.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The same load intent is reused, so it reads back the file just saved.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        idle();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(4200, loaded.getProgress("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus("http://a/1.mp3"));
        // The service sees the reloaded entry too.
        assertEquals(4200, service.getProgress("http://a/1.mp3"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://a/2.mp3", CacheItem.CacheState.READY);
        // Written straight to a second file so mergeCache has entries to bring in.
        other.save(app, "Podcast36081_cache.dat");
        service.mergeCache("Podcast36081_cache.dat");
        Intent merge = nextStarted(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(merge);
        idle();
        // After the merge the service holds entries from both files.
        assertTrue(service.hasEntry("http://a/1.mp3"));
        assertTrue(service.hasEntry("http://a/2.mp3"));

        service.mergeCache("Podcast36081_cache.dat");
        // Merging a file already merged starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
