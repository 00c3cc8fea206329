/*
 * Runs AudioCacheService through Robolectric service controllers against an HttpServer on
 * 127.0.0.1. The server serves a 20000-byte song, an HTML page under an .mp3 name, and a song
 * whose second half waits on a latch. runStarted pulls the services the cache starts from the
 * shadow application and runs them by hand. FileDownloader gets a single reused controller, and
 * every other class runs as a one-shot IntentService. Results arrive as local broadcasts collected
 * in a list. await repeatedly runs started services, idles the main looper and scans that list,
 * and each case begins with both map names registered with null.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService as the host does, playing the host for the helper services it starts,
 * against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for the intent actions the service takes and the broadcasts it sends; download and
     * the filter append the names.
     */
    private static final String ACTION = "com.welretec.myapp.AudioCache.action.";
    private static final String BROADCAST = "com.welretec.myapp.AudioCache.broadcast.";
    private static final String FROM_URI = "com.welretec.myapp.extra.FROM_URI";
    /**
     * A static buffer that setUp refills each case with i mod 256, so a stored file can be
     * compared byte for byte.
     */
    private static final byte[] SONG = new byte[20000];

    /**
     * Stays closed until tearDown or the cancel case counts it down, so /slow.mp3 stalls halfway
     * through its body.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Filled by the receiver; await takes matching entries out of it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller created here, destroyed in tearDown unless a case removes it first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Created on first need and then reused, so each later FileDownloader intent becomes a new
     * start command on the same instance.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Incremented for each FileDownloader start so that every command gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Both map names are registered with null before each case, including the name used for
        // the legacy merge.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio427146_cache.dat", null);
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port, which is read back into base. The cached
        // thread pool lets a stalled slow reply block its own thread without holding up other
        // requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // the downloader must ask for audio
                boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
                reply(exchange, audio ? 200 : 406, "audio/mpeg", SONG, null);
            }
        });
        server.createContext("/page.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // An HTML body served at an .mp3 path; the error case expects its message to name
                // the text/html content type.
                reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes(), null);
            }
        });
        server.createContext("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, 200, "audio/mpeg", SONG, slowRelease);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // One action for each broadcast name the cases wait on, all under the shared prefix.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers and services go with the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> service : services) service.destroy();
        // Releasing the latch frees any handler still blocked on /slow.mp3 before the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /** Sends half the body, waits for release (if any), then sends the rest. */
    private static void reply(HttpExchange exchange, int code, String type, byte[] body, CountDownLatch release) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so a client that reads to the end waits through
        // the pause for the second half.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(body, 0, body.length / 2);
            out.flush();
            // The wait is capped at 10 seconds, so a latch that is never released can't hold the
            // handler's thread for good.
            if (release != null) release.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException | IOException ignored) {
        } finally {
            // Closed whether the write finished or failed, for instance when a cancelled download
            // hangs up; write errors are dropped.
            exchange.close();
        }
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // Reaches the service through onBind and the binder's serviceRef, the same path a bound
        // client takes.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** Plays the host: runs the services started so far through their controllers. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws ClassNotFoundException {
        Intent intent;
        // Keeps draining until no started service is left, so starts queued while earlier ones run
        // are also handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == FileDownloader.class) {
                // FileDownloader is a plain service fed through startCommand on one instance.
                // Every other class is built as an IntentService and runs handleIntent once for
                // its intent.
                if (downloader == null) services.add(downloader = Robolectric.buildService(FileDownloader.class).create());
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
            }
        }
    }

    /** Runs started services and the main looper until a broadcast with that name arrives. */
    private Intent await(String name) throws Exception {
        // Up to 1000 rounds of 10 ms each, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(BROADCAST + name)) {
                    // Removing the match means a later await for the same name waits for a new
                    // broadcast; returning at once ends the loop right after the removal.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }

    private ServiceController<AudioCacheService> startCache() {
        // Created but not started; a case either sends it a command or calls its methods through
        // bind.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private static Intent download(String url) {
        // The intent carries no component, because startCommand delivers it to the controller's
        // own service.
        return new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, url);
    }

    @Test
    public void downloadIsStoredAndSavedMapIsLoadedByNextService() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        cache.setCurrentFile("audio_cache.dat");
        String url = base + "/song.mp3";
        // Started as command 1; DOWNLOADED carries the URL back, and SAVED follows once the map is
        // written.
        controller.withIntent(download(url)).startCommand(0, 1);
        assertEquals(url, await("DOWNLOADED").getStringExtra(FROM_URI));
        await("SAVED");
        String path = cache.getFilePath(url);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(cache.getTempPath(url)).exists());
        // destroy returns the controller, so it leaves the list and tearDown doesn't destroy it a
        // second time.
        services.remove(controller.destroy());

        // The name is registered with null again before the next service, which then reports
        // LOADED for the saved map.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService next = bind(startCache());
        next.setCurrentFile("audio_cache.dat");
        await("LOADED");
        CacheItem item = next.getCacheItem(url);
        assertTrue(next.isDownloaded(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // the screen hands the item's file name back for the full path
        assertEquals(path, next.getFilePath(item.filePath));
        // A URL that is already downloaded gets ALREADY_IN_CACHE with its path, and no helper
        // service is started.
        next.downloadFile(url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra("com.welretec.myapp.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void finishedWorkClosesWhatItOpened() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        String url = base + "/song.mp3";
        // Asked before the screen sets the cache file: the file takes the item and counts it down.
        cache.downloadFile(url);
        cache.setCurrentFile("audio_cache.dat");
        await("DOWNLOADED");
        assertTrue(cache.isDownloaded(url));
        // Once the download has finished, the service is out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Already in the cache: nothing stays in the foreground.
        cache.downloadFile(url);
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A file other than the current one can be loaded again once its load has finished.
        new AudioCacheMap(16, null).save(app, "other.dat");
        for (int i = 0; i < 2; i++) {
            controller.withIntent(new Intent(ACTION + "LOAD_CACHE")
                    .putExtra("com.welretec.myapp.extra.FILENAME", "other.dat")).startCommand(0, 2 + i);
            Intent load = shadowOf(app).getNextStartedService();
            assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
            Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void htmlReplyAndMissingFileEndInError() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        // Each case pairs a path with text its error message must contain: the HTML content type,
        // or 404 for a path the server doesn't serve.
        String[][] cases = {{"/page.mp3", "text/html"}, {"/gone.mp3", "404"}};
        for (String[] c : cases) {
            String url = base + c[0];
            controller.withIntent(download(url)).startCommand(0, 1);
            Intent error = await("ERROR");
            String message = error.getStringExtra("com.welretec.myapp.extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(url, error.getStringExtra("com.welretec.myapp.extra.FILE"));
            // A failed download leaves the item in ERROR with neither a final file nor a temp
            // file.
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(cache.isDownloaded(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getTempPath(url)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        AudioCacheService cache = bind(startCache());
        String url = base + "/slow.mp3";
        cache.downloadFile(url);
        // DOWNLOADING arrives while the server is holding back the second half, so the cancel hits
        // a running transfer.
        await("DOWNLOADING");
        cache.cancelDownload(url);
        // Delivers any start the cancel queued before the latch lets the rest of the body through.
        runStarted();
        slowRelease.countDown();
        // Waits up to about ten seconds for CANCELLED, idling the main looper each round.
        for (int i = 0; i < 1000 && cache.getCacheItem(url).state != CacheItem.CacheState.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = bind(controller);
        String url = base + "/song.mp3";
        cache.downloadFile(url);
        await("DOWNLOADED");
        String path = cache.getFilePath(url);
        assertTrue(new File(path).exists());
        // Sent as start command 2. DELETED carries the removed path, and the item returns to
        // READY.
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(FROM_URI, url)).startCommand(0, 2);
        assertEquals(path, await("DELETED").getStringExtra("com.welretec.myapp.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void downloadFinishedAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService cache = bind(startCache());
        cache.setCurrentFile("audio_cache.dat");
        // Runs whatever the first setCurrentFile started before the download begins.
        runStarted();
        String url = base + "/song.mp3";
        cache.downloadFile(url);
        // The file is switched mid-download. The finished track is recorded in audio_cache.dat,
        // where the download began, while the new current map has no entry for it.
        cache.setCurrentFile("other.dat");
        await("DOWNLOADED");
        assertFalse(cache.hasItem(url));
        AudioCacheMap saved = AudioCacheMap.load(app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
    }

    @Test
    public void mergeAndDeleteTakesOverSecondCacheFile() throws Exception {
        // the second cache file, as an earlier version left it, with one downloaded track
        File old = new File(NetworkUtils.getCacheDir(), "old.mp3");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), SONG);
        String url = base + "/old.mp3";
        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setFilePath(url, old.getPath());
        legacy.setDownloaded(url, true);
        legacy.save(app, "Audio427146_cache.dat");

        // The service is pointed at audio_cache.dat before the legacy file is merged into it.
        AudioCacheService cache = bind(startCache());
        cache.setCurrentFile("audio_cache.dat");
        runStarted();
        cache.mergeAndDelete("Audio427146_cache.dat");
        // LOADED names the merged file. Its downloaded track then resolves to the legacy path,
        // unchanged.
        assertEquals("Audio427146_cache.dat", await("LOADED").getStringExtra("com.welretec.myapp.extra.FILENAME"));
        assertTrue(cache.isDownloaded(url));
        assertEquals(old.getPath(), cache.getFilePath(url));
        File merged = app.getFileStreamPath("Audio427146_cache.dat");
        // The merged file is removed after LOADED arrives, so this waits up to about ten seconds
        // for it to go.
        for (int i = 0; i < 1000 && merged.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(merged.exists());
        // a merged file is not asked for again
        cache.mergeAndDelete("Audio427146_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
