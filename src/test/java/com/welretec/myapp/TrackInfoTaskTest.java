/*
 * Tests the two background tasks that gather track info. StreamTrackInfoTask reads a stream's
 * status page from a local HTTP server and reports to a load listener, and AssetTrackInfoTask
 * reads tags from an asset descriptor and reports to a callback. Both listeners write into the
 * shared got array, which each helper clears before starting a task. await then polls until the
 * task has finished and the main looper has delivered its result.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Slot 0 holds a TrackResult or TrackInfo; slot 1 holds an error message and code joined by a
     * space.
     */
    private final Object[] got = new Object[2];

    private final TrackLoader.LoadListener listener = new TrackLoader.LoadListener() {
        @Override
        public void onResult(TrackResult result) {
            got[0] = result;
        }

        @Override
        public void onError(String message, int code) {
            got[1] = message + " " + code;
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            got[0] = trackInfo;
        }
    };

    /** Lets the started task finish and the main looper deliver its result. */
    private Object await(AsyncTask<?, ?, ?> task) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
        // results posted to the main thread are delivered.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A task still running after the limit fails the test.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        return got[0];
    }

    private Object stream(String url) throws Exception {
        // Clearing both slots keeps an earlier call's result or error from being read as this
        // one's.
        got[0] = got[1] = null;
        // Only the base URL is passed; the server answers at base plus /7.html.
        return await(new StreamTrackInfoTask(listener).execute(url));
    }

    private Object asset(AssetFileDescriptor fd) throws Exception {
        got[0] = null;
        return await(new AssetTrackInfoTask(callback).execute(fd));
    }

    @Test
    public void streamStatusComesFromSevenHtml() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Fields in order: current listeners, status, peak, max, unique and bitrate, then the
        // song. Commas after the sixth stay inside the title.
        serve(server, "/ok/7.html", 200, "<html><body>12,1,30,100,9,128,Band, The - Song, Part 2</body></html>");
        serve(server, "/junk/7.html", 200, "<html><body>Not a status page</body></html>");
        serve(server, "/gone/7.html", 404, "missing");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TrackResult result = (TrackResult) stream(base + "/ok");
            assertEquals("Band, The - Song, Part 2", result.getSongTitle());
            assertEquals(12, result.currentListeners);
            assertEquals(1, result.streamStatus);
            assertEquals(30, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(9, result.uniqueListeners);
            assertEquals(128, result.bitrate);

            // A 404 yields the shared empty result with code -1, and a page without status data
            // yields it with code -3; the message is the requested URL.
            assertSame(TrackResult.empty(), stream(base + "/gone"));
            assertEquals(base + "/gone -1", got[1]);
            assertSame(TrackResult.empty(), stream(base + "/junk"));
            assertEquals(base + "/junk -3", got[1]);
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // try-with-resources closes the body stream, which ends the exchange.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void assetTagsOrNullWhenNoneOrUnreadable() throws Exception {
        AssetFileDescriptor tagged = tempAsset();
        // Shadow metadata is keyed by this descriptor's file descriptor, offset and length.
        DataSource source = DataSource.toDataSource(
                tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfo info = (TrackInfo) asset(tagged);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        // A fresh file with no metadata gives null, as does one whose reading throws.
        assertNull(asset(tempAsset()));
        AssetFileDescriptor broken = tempAsset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("bad"));
        assertNull(asset(broken));
    }

    private static AssetFileDescriptor tempAsset() throws Exception {
        // 64 zero bytes; the content does not matter, since the shadow supplies tags by
        // descriptor.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // The descriptor spans the whole file from offset 0.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
