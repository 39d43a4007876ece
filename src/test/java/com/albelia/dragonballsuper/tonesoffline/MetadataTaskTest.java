/*
 * Tests the background metadata tasks, whose results reach listeners through the main looper, so
 * every wait polls and idles that looper. RemoteInfoTask is given a stream URL on a local
 * HttpServer. The server serves only /7.html, whose body is the mutable page field, and the tests
 * show the task reads its values from that page. Asset and local file tags come from Robolectric's
 * shadow MediaMetadataRetriever, keyed by data source. All callbacks append to one results list,
 * so its order records the order of results and error codes.
 */
package com.albelia.dragonballsuper.tonesoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private HttpServer server;
    /**
     * Body served at /7.html; each test sets it before starting a task.
     */
    private String page = "";
    /**
     * Holds MetadataInfo values, Integer error codes, TrackInfo values or null, in arrival order.
     */
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which stream() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // The content length is the UTF-8 byte count, not the character count.
            byte[] body = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about 5 s. It never fails by itself; the assertion
     * after it fails if the condition is still false.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RemoteInfoTask remote() {
        return new RemoteInfoTask(new RemoteInfoTask.LoadListener() {
            public void onLoadResult(MetadataInfo info) {
                results.add(info);
            }

            // Codes are stored as Integer so tests can tell them apart from results.
            public void onLoadError(String url, int code) {
                results.add(code);
            }
        });
    }

    /**
     * The /live path has no handler; only the host and port lead to the status page.
     */
    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void remoteStatusPageFillsEveryValue() throws Exception {
        // Only the first six commas split fields, so the title keeps its own comma: 12 current,
        // status 1, 40 peak, 100 max, 9 unique, 128 bitrate, then the rest as title.
        page = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";
        remote().execute(stream());
        await(() -> results.size() == 1);
        MetadataInfo info = (MetadataInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song, with a comma", info.getSongTitle());
    }

    @Test
    public void remoteFailuresReportTheirCodeThenEmpty() throws Exception {
        // A page without the value list gives code -1 and then the one shared empty MetadataInfo,
        // which assertSame requires to be the same instance.
        page = "<html><body>no status here</body></html>";
        remote().execute(stream());
        await(() -> results.size() == 2);
        assertEquals(-1, results.get(0));
        assertSame(MetadataInfo.empty(), results.get(1));

        results.clear();
        // With the handler removed, the request fails and the task reports -3 before the empty
        // result.
        server.removeContext("/7.html");
        remote().execute(stream());
        await(() -> results.size() == 2);
        assertEquals(-3, results.get(0));
        assertSame(MetadataInfo.empty(), results.get(1));
    }

    @Test
    public void tagsOfAnAssetAndOfAnUntaggedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the asset descriptor into the key "asset@" plus its offset, so the tags added
        // below match what the retriever sees for the same descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio316482/tone1.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones Offline");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetInfoTask(results::add).execute(afd);
        await(() -> results.size() == 1);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone 1", info.title);
        assertEquals("Tones Offline", info.artist);
        assertEquals("2026", info.year);

        // The temp file carries only a mime type, and LocalInfoTask delivers null for it.
        File plain = File.createTempFile("plain", ".ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(plain.getPath()),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/ogg");
        new LocalInfoTask(results::add).execute(plain.getPath());
        await(() -> results.size() == 2);
        assertNull(results.get(1));
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        page = "<html><body>1,1,1,1,1,1,x</body></html>";
        RemoteInfoTask task = remote();
        task.execute(stream());
        // Cancelled straight after execute; after 300 ms and an idle, neither a result nor an
        // error code may have arrived.
        task.cancel(true);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
