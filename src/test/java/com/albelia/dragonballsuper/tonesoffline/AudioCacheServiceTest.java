/*
 * These tests drive AudioCacheService against a local HTTP server. tone.ogg answers with audio,
 * page.ogg sends the same bytes typed as HTML, missing.ogg answers 404, and slow.ogg sends half
 * its body and then waits. Services the cache starts are captured by Robolectric's shadow instead
 * of running. The test runs them itself through onHandleIntent and then idles the main looper.
 * Outcomes are read from the recorded broadcasts and from the service's own queries.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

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
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.albelia.dragonballsuper.tonesoffline.";
    /**
     * The content is arbitrary, since the tests only compare the stored bytes with these.
     */
    private static final byte[] AUDIO = "not really audio, but bytes".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * This latch holds back the second half of slow.ogg. tearDown counts it down so the handler
     * thread never sits out its 5 s wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", ex -> serve(ex, "audio/ogg", 200, AUDIO));
        server.createContext("/page.ogg", ex -> serve(ex, "text/html; charset=utf-8", 200, AUDIO));
        server.createContext("/missing.ogg", ex -> serve(ex, "audio/ogg", 404, new byte[0]));
        server.createContext("/slow.ogg", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            // A length of 0 means a chunked body, so the client can't see where the body ends
            // until the exchange closes.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(AUDIO);
            // The flush makes the first half reach the client while the handler waits on the
            // latch.
            out.flush();
            try {
                release.await(5, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception ignored) {
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private static void serve(com.sun.net.httpserver.HttpExchange ex, String type, int code, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells the server there is no body, which is used for the empty 404.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    private AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Hands the next started intent to a new instance of its IntentService, as Android would. */
    private void runNextStarted(Class<? extends IntentService> expected) {
        // getNextStartedService takes the intent off the queue, unlike the peek in download.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        IntentService s = Robolectric.buildService(expected, intent).create().get();
        try {
            // onHandleIntent is protected, so it is called through reflection. It runs
            // synchronously on the test thread.
            java.lang.reflect.Method handle = expected.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(s, intent);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling the main looper runs the work that was posted to it before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // When the same action was broadcast more than once, the last match is kept.
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    private Intent download(AudioCacheService acs, String url) {
        // The request uses start id 1. The started FileDownloader intent is only peeked, so
        // callers can read TO_PATH from it and still run it.
        acs.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        return shadowOf(app).peekNextStartedService();
    }

    @Test
    public void downloadStoresTheFileAndFlagsTheItem() throws Exception {
        AudioCacheService acs = service();
        String url = base + "tone.ogg";
        download(acs, url);
        runNextStarted(FileDownloader.class);

        File file = new File(acs.getPath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(acs.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getStatus(url));
        Intent done = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), done.getStringExtra(P + "extra.TO_PATH"));

        // A second request for a cached URL must broadcast ALREADY_IN_CACHE and start no
        // downloader.
        download(acs, url);
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(null, shadowOf(app).getNextStartedService());

        acs.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // DELETED can arrive after onStartCommand returns, so the test polls for up to 200 × 10 ms
        // = 2 s while idling the main looper.
        for (int i = 0; i < 200 && lastBroadcast(P + "AudioCache.broadcast.DELETED") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(lastBroadcast(P + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(acs.isCached(url));
    }

    @Test
    public void refusedAnswersEndInErrorWithNoFile() {
        AudioCacheService acs = service();
        // Both the HTML-typed answer and the 404 must end in ERROR with no file at the path named
        // in the start intent.
        for (String name : new String[] {"page.ogg", "missing.ogg"}) {
            String url = base + name;
            String path = download(acs, url).getStringExtra(P + "extra.TO_PATH");
            runNextStarted(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, acs.getStatus(url));
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void cancelDuringADownloadEndsCancelled() throws Exception {
        AudioCacheService acs = service();
        String url = base + "slow.ogg";
        Intent start = download(acs, url);
        // The queued intent is removed here because it is run by hand on the worker thread below.
        shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        // A separate thread is needed because slow.ogg blocks until the latch is released.
        Thread worker = new Thread(() -> downloader.onHandleIntent(start));
        worker.start();
        // The test waits up to 500 × 10 ms for the download to reach DOWNLOADING before it
        // cancels.
        for (int i = 0; i < 500 && acs.getStatus(url) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        acs.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel is delivered to the same running FileDownloader instance with start id 2, as
        // Android would route it.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked read finish so the worker can stop.
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, acs.getStatus(url));
        assertFalse(new File(acs.getPath(url)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndSwitchSavesFirst() {
        AudioCacheService acs = service();
        String url = base + "tone.ogg";
        download(acs, url);
        runNextStarted(FileDownloader.class);
        acs.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 2);
        runNextStarted(AudioCacheSaver.class);
        assertEquals("a.dat", lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A fresh instance that loads a.dat must report the same path and DOWNLOADED state for the
        // URL.
        AudioCacheService other = service();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
        runNextStarted(AudioCacheLoader.class);
        assertTrue(other.isCached(url));
        assertEquals(acs.getPath(url), other.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));

        // switchCache must first save under the current name, a.dat, and only then load b.dat.
        // b.dat is never written in this test, so the URL is gone afterwards.
        other.switchCache("b.dat");
        Intent save = shadowOf(app).peekNextStartedService();
        assertEquals("a.dat", save.getStringExtra(P + "extra.FILENAME"));
        runNextStarted(AudioCacheSaver.class);
        Intent load = shadowOf(app).peekNextStartedService();
        assertEquals("b.dat", load.getStringExtra(P + "extra.FILENAME"));
        runNextStarted(AudioCacheLoader.class);
        assertFalse(other.hasItem(url));
    }
}
