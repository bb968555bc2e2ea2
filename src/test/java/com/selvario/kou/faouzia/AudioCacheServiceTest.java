/*
 * Exercises AudioCacheService the way a bound screen uses it, with a loopback HttpServer that
 * serves a full track, a slow trickle and an HTML page as download targets. setUp resets the
 * static cache maps for both file names, starts the server, records every cache broadcast as
 * "ACTION filename" and connects, which queues loader and saver start intents. Each test then
 * calls the service and polls await, which hands queued start intents to lazily built helper
 * services and idles the main looper until an expected broadcast or state appears. tearDown ends
 * the slow handler and destroys every service built here.
 */
package com.selvario.kou.faouzia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache as a screen drives it: bound AudioCacheService, switchTo + mergeAndDelete on connect,
 * downloads served by a local HTTP server. Started helper services run as they would on a device
 * (IntentService worker threads); the test delivers their start intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * File name connect switches the service to; tests read the saved map back from it through
     * openFileInput.
     */
    private static final String CURRENT = "audio_cache.dat";
    /**
     * File that connect merges into the current map and then expects to see deleted.
     */
    private static final String LEGACY = "Audio617413_cache.dat";
    /**
     * Body of every successful download; setUp sets byte i to (byte) i, so index 300 holds 44
     * after wrap-around, a pattern that assertArrayEquals can tell apart from a shifted or
     * truncated copy.
     */
    private static final byte[] AUDIO = new byte[40000];

    /**
     * Counted down in tearDown so the slow handler's await returns true and its trickle loop
     * stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Broadcasts heard so far, such as "SAVED audio_cache.dat", or "ERROR null" when the intent
     * has no filename extra, because concatenating a null extra gives "null".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every service built by the test, so tearDown can call onDestroy on each one.
     */
    private final List<Service> started = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * One instance per helper service class, reused so that later start intents reach the same
     * object, as they would reach a service that is still running.
     */
    private final Map<Class<?>, Service> helpers = new HashMap<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService svc;
    /**
     * Rising start id shared by await and by the direct onStartCommand calls, so no two deliveries
     * get the same id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // putCacheMap is static, so both names are reset to null before each test to keep a map
        // set by an earlier test out of this one.
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService.putCacheMap(LEGACY, null);
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; url() reads the real port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length equals the whole array, so the body has to be written once
                // and in full before the exchange closes.
                reply(exchange, 200, "audio/mpeg", AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
                exchange.close();
            }
        });
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "audio/mpeg", AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                // Each step writes 100 bytes and then waits up to 20 ms, so the 40000 bytes take
                // 400 steps and at least 8 s, which is far longer than the cancel test needs.
                try {
                    // A trickle until the test ends, so a cancel lands between two reads.
                    for (int sent = 0; sent < AUDIO.length && !release.await(20, TimeUnit.MILLISECONDS); sent += 100) {
                        body.write(AUDIO, sent, 100);
                        body.flush();
                    }
                } catch (InterruptedException | IOException e) {
                    // the client has gone
                }
                // Reached either when tearDown releases the latch or when a write fails because
                // the client has closed the connection.
                exchange.close();
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The status is 200 but the content type is not audio, so the failure test expects
                // ERROR for this address from its type alone.
                reply(exchange, 200, "text/html; charset=utf-8", 6);
                exchange.getResponseBody().write("<html>".getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the part after the last dot is kept, so
                // "com.example.player.AudioCache.broadcast.SAVED" with filename "audio_cache.dat"
                // is recorded as "SAVED audio_cache.dat".
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
                    + intent.getStringExtra("com.example.player.extra.FILENAME"));
            }
        };
        IntentFilter filter = new IntentFilter();
        // An action left out of this list never reaches heard, so an await on it would run into
        // its ten-second limit.
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.example.player.AudioCache.broadcast." + action);
        }
        // An intent filter has to list every category the intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT match only because of this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Connecting here means every test starts after switchTo and mergeAndDelete have queued
        // their work, which await delivers.
        svc = connect();
    }

    /** LocalBroadcastManager outlives a test, so the services leave it as a destroyed service would. */
    @After
    public void tearDown() {
        // Released before the server stops so that a slow handler which is still trickling leaves
        // its loop.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : started) {
            service.onDestroy();
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, length);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService bind() {
        // Every call builds and creates a new instance; it is recorded in started so that tearDown
        // destroys it.
        Service service = Robolectric.buildService(AudioCacheService.class).create().get();
        started.add(service);
        // The test uses the instance held by the returned ServiceBinder's serviceRef, which is the
        // same object a bound screen gets.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    /** What a screen's onServiceConnected does. */
    private AudioCacheService connect() {
        AudioCacheService cache = bind();
        // switchTo comes first so that the legacy entries are merged into the map for CURRENT; on
        // a first run neither file exists yet.
        cache.switchTo(CURRENT);
        cache.mergeAndDelete(LEGACY);
        return cache;
    }

    /**
     * Waits until this exact "ACTION filename" string has been heard.
     */
    private void await(final String what) throws InterruptedException {
        await(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return heard.contains(what);
            }
        });
    }

    /** Delivers the start intents the services sent and runs posted work until done. */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; when it runs out, the assertion reports what was awaited and
        // everything that was heard.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("waited for " + what + " but heard " + heard, System.currentTimeMillis() < end);
            Intent intent;
            // Robolectric only queues the services started by the code under test, so each start
            // intent is popped from the queue and delivered by hand.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type;
                try {
                    // The intent's component class picks the service that receives it; an unknown
                    // class fails the test.
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Start intents for AudioCacheService go back to the bound instance svc instead of
                // a new one, so its map and broadcasts stay in one object.
                Service helper = type == AudioCacheService.class ? svc : helpers.get(type);
                if (helper == null) {
                    helper = Robolectric.buildService(type).create().get();
                    helpers.put(type, helper);
                    started.add(helper);
                }
                helper.onStartCommand(intent, 0, ++startId);
            }
            // Idling the main looper delivers pending local broadcasts and posted results; the
            // short sleep gives IntentService worker threads time to run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Common start of the download tests: wait for the first-run load error, download /track.mp3,
     * then wait for the download broadcast and for the map to be saved.
     */
    private String downloadTrack() throws InterruptedException {
        await("ERROR null"); // first run: audio_cache.dat does not exist yet
        String url = url("/track.mp3");
        assertTrue(svc.downloadFile(url));
        await("DOWNLOADED null");
        // The save broadcast carries the file name and the download broadcast does not, which is
        // why the two awaited strings differ.
        await("SAVED " + CURRENT);
        return url;
    }

    @Test
    public void downloadedTrackIsCachedAndTheMapSaved() throws Exception {
        String url = downloadTrack();
        CacheItem item = svc.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        File file = new File(svc.getFilePath(item.fileName));
        // The downloaded file has to sit directly in AudioCacheSettings.getDirectory().
        assertEquals(new File(AudioCacheSettings.getDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // Reads the map the saver wrote to internal storage, separately from the copy the service
        // holds in memory.
        AudioCacheMap saved = AudioCacheMap.readFrom(app.openFileInput(CURRENT), null);
        assertTrue(saved.isCached(url));
        assertEquals(file.getPath(), saved.getFilePath(url));

        // Asked again, the track is already in the cache and no download notification stays.
        assertTrue(svc.downloadFile(url));
        await("ALREADY_IN_CACHE null");
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void savedCacheFileIsLoadedBack() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        map.setProgress("http://host/a.mp3", 1234);
        // The file is written before await delivers the load intent that connect queued, so the
        // loader reads this map instead of finding no file.
        AudioCacheSaver.save(app, CURRENT, map);
        await("LOADED " + CURRENT);
        assertTrue(svc.hasItem("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, svc.getItem("http://host/a.mp3").state);
        assertEquals(1234, svc.getItem("http://host/a.mp3").progress);
    }

    @Test
    public void entriesMadeBeforeTheFirstSwitchJoinTheSavedOnes() throws Exception {
        // The first connection is destroyed and its queued start intents are drained so they
        // cannot reach the new instance.
        svc.onDestroy();
        while (shadowOf(app).getNextStartedService() != null) {
            // the loads the first connection asked for
        }
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("http://host/saved.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(app, CURRENT, map);
        svc = bind();
        // This entry is set before switchTo loads the saved file; the test expects it to survive
        // the load next to the saved entry.
        svc.setItemStatus("http://host/early.mp3", CacheItem.CacheState.PAUSED);
        svc.switchTo(CURRENT);
        await("LOADED " + CURRENT);
        assertEquals(CacheItem.CacheState.PAUSED, svc.getItem("http://host/early.mp3").state);
        assertEquals(CacheItem.CacheState.QUEUED, svc.getItem("http://host/saved.mp3").state);
    }

    @Test
    public void aChangeMadeWhileTheMapIsSavedIsSavedNext() throws Exception {
        await("ERROR null");
        Intent saveIfChanged = new Intent("com.example.player.AudioCache.action.SAVE_CACHE");
        saveIfChanged.putExtra("com.example.player.extra.ONLY_IF_CHANGED", true);
        // The change to a.mp3 makes the save-if-changed request due.
        svc.setItemStatus("http://host/a.mp3", CacheItem.CacheState.QUEUED);
        svc.onStartCommand(saveIfChanged, 0, ++startId);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        started.add(saver);
        // The saver runs on the test thread here, so the save has been handled before b.mp3
        // changes on the next lines.
        saver.onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        // Made after the saver handled the first request, so this change must still count as
        // unsaved.
        svc.setItemStatus("http://host/b.mp3", CacheItem.CacheState.PAUSED);
        await("SAVED " + CURRENT);
        heard.clear();
        // A second save-if-changed request must not be skipped, and the file read back must
        // contain b.mp3.
        svc.onStartCommand(saveIfChanged, 0, ++startId);
        await("SAVED " + CURRENT);
        assertTrue(AudioCacheMap.readFrom(app.openFileInput(CURRENT), null).contains("http://host/b.mp3"));
    }

    @Test
    public void aFileOtherThanTheCurrentOneLoadsAgainOnRequest() throws Exception {
        await("ERROR null");
        AudioCacheSaver.save(app, "other.dat", new AudioCacheMap(null));
        Intent load = new Intent("com.example.player.AudioCache.action.LOAD_CACHE");
        load.putExtra("com.example.player.extra.FILENAME", "other.dat");
        svc.onStartCommand(load, 0, ++startId);
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        started.add(loader);
        // The loader runs by hand so that the load of other.dat has finished before the same
        // request is sent again.
        loader.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        svc.onStartCommand(load, 0, ++startId);
        Intent again = shadowOf(app).getNextStartedService();
        // other.dat is not the current file, so the repeated request has to start AudioCacheLoader
        // again; null would mean it was skipped.
        assertEquals(AudioCacheLoader.class.getName(), again == null ? null : again.getComponent().getClassName());
    }

    @Test
    public void oldPerScreenCacheIsMergedThenDeleted() throws Exception {
        // Set in memory before the legacy file is written; after the merge the in-memory PAUSED
        // must win over the legacy STOPPED, while old.mp3, which only the legacy file has, is
        // added.
        svc.setItemStatus("http://host/both.mp3", CacheItem.CacheState.PAUSED);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://host/old.mp3", CacheItem.CacheState.QUEUED);
        old.setStatus("http://host/both.mp3", CacheItem.CacheState.STOPPED);
        AudioCacheSaver.save(app, LEGACY, old);
        await("LOADED " + LEGACY);
        assertEquals(CacheItem.CacheState.QUEUED, svc.getItem("http://host/old.mp3").state);
        assertEquals(CacheItem.CacheState.PAUSED, svc.getItem("http://host/both.mp3").state);
        // Deletion is checked by polling for the file itself, not by a broadcast.
        await("deleted " + LEGACY, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !app.getFileStreamPath(LEGACY).exists();
            }
        });
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        await("ERROR null");
        final String url = url("/slow.mp3");
        svc.downloadFile(url);
        await("DOWNLOADING null");
        // The path is read before the cancel so the files can be checked after the item reaches
        // CANCELLED.
        String path = svc.getPath(url);
        svc.cancelDownload(url);
        await("CANCELLED", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return svc.getItem(url).state == CacheItem.CacheState.CANCELLED;
            }
        });
        assertFalse(new File(path).exists());
        // Neither the final path nor path + ".part" may remain, whichever of the two the download
        // was writing to.
        assertFalse(new File(path + ".part").exists());
        assertFalse(svc.isCached(url));
    }

    @Test
    public void deletedTrackLeavesTheCache() throws Exception {
        String url = downloadTrack();
        String path = svc.getPath(url);
        assertTrue(svc.deleteFromCache(url));
        await("DELETED null");
        assertFalse(new File(path).exists());
        assertFalse(svc.isCached(url));
        // After a delete the entry stays in the map with the state READY; it is not removed.
        assertEquals(CacheItem.CacheState.READY, svc.getItem(url).state);
    }

    @Test
    public void failingUrlsGiveTheErrorState() throws Exception {
        await("ERROR null");
        heard.clear();
        // No context is registered for this path, so the server answers it with 404.
        final String missing = url("/missing.mp3");
        final String page = url("/page.mp3");
        svc.downloadFile(missing);
        svc.downloadFile(page);
        await("ERROR", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return svc.getItem(missing).state == CacheItem.CacheState.ERROR
                    && svc.getItem(page).state == CacheItem.CacheState.ERROR;
            }
        });
        assertFalse(svc.isCached(missing));
        assertFalse(new File(svc.getPath(page)).exists());
        // heard was cleared above, so this ERROR null comes from the failed downloads and not from
        // the first-run load.
        assertTrue(heard.contains("ERROR null"));
    }
}
