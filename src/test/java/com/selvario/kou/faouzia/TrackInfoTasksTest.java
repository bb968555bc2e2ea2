/*
 * Tests the background tasks that fetch a stream's status page and read a track's tags. A local
 * HTTP server answers /7.html with whatever status and page the test has set. Each task is
 * executed, its background result awaited with get(), and then the main looper is idled, because
 * the listener is called there. The listeners write into the metadata, info and events fields, so
 * tests check events in arrival order.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads these values while the test thread sets
     * them between requests.
     */
    private volatile int status;
    private volatile String page;
    /**
     * /stream is never served; Downloader is given this address and reaches the status page at
     * /7.html on the same host and port.
     */
    private String streamUrl;
    private final List<String> events = new ArrayList<>();
    private TrackMetadata metadata;
    private TrackInfo info;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The page is read on every request, so a test can change it between two fetches.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetchStatus() throws Exception {
        Downloader task = new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onTrackMetadata(TrackMetadata m) {
                metadata = m;
            }

            @Override
            public void onError(String url, int code) {
                events.add(url + " " + code);
            }
        });
        task.execute(streamUrl);
        // get waits only for the background work; the idle below runs the main-thread step that
        // calls the listener.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageIsParsed() throws Exception {
        status = 200;
        // The six numbers fill currentListeners, streamStatus, peakListeners, maxListeners,
        // uniqueListeners and bitrate in that order. The rest, comma included, is the song title.
        page = "<html><body>5,1,12,100,4,128,Artist - Song, live</body></html>";
        fetchStatus();
        assertEquals(0, events.size());
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(12, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
    }

    @Test
    public void missingOrMalformedStatusPageReportsTheStreamUrlThenEmpty() throws Exception {
        status = 404;
        page = "not found";
        fetchStatus();
        // A 404 reports the stream URL, not the status page's URL, with -1, and still hands the
        // listener the shared empty metadata.
        assertEquals(streamUrl + " -1", events.get(0));
        assertSame(TrackMetadata.empty(), metadata);

        status = 200;
        // A page cut short after two fields, with a non-number third, reports -3 instead.
        page = "<html><body>5,1,x</body></html>";
        fetchStatus();
        assertEquals(streamUrl + " -3", events.get(1));
        assertSame(TrackMetadata.empty(), metadata);
    }

    private final TrackInfoListener infoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo i) {
            info = i;
            events.add("info");
        }
    };

    @Test
    public void fileTagsAreReadOrNullWhenThereAreNone() throws Exception {
        // Tags are keyed by the path string, so only this exact path has them.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new MetadataTask(infoListener).execute("/sdcard/song.mp3").get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Artist", info.artist);
        assertNull(info.album);
        assertEquals("1999", info.year);

        // A file with no tags still calls the listener, with null, as the second "info" event and
        // the null info show.
        new MetadataTask(infoListener).execute("/sdcard/untagged.mp3").get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        assertNull(info);
    }

    @Test
    public void assetTagsAreReadThroughItsDescriptor() throws Exception {
        // A real file is needed so that ParcelFileDescriptor can open a descriptor for the asset.
        File file = File.createTempFile("asset", ".mp3");
        // The close is recorded, so the test sees that it comes before the result.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10) {
            @Override
            public void close() throws IOException {
                events.add("closed");
                super.close();
            }
        };
        // The key is the descriptor with offset 0 and length 10, the same triple the task builds
        // from the AssetFileDescriptor.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 10),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new AssetMetadataTask(infoListener).execute(afd).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Album", info.album);
        // The task closes the descriptor before it delivers the result, so "closed" comes first.
        assertEquals("[closed, info]", events.toString());
        file.delete();
    }
}
