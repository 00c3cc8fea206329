/*
 * Exercises both playlist manager intent services and the playlist expander. Each manager runs
 * synchronously through handleIntent on intents built from its own action prefix and the shared
 * extra names. Its local broadcasts are recorded as "NAME STATUS" strings in events. prefix, seed
 * and loaded hide that the two managers expose their held playlist through differently named
 * static methods. The tests cover a save and load round trip, stale, missing and cancelled
 * reports, handing an expanded list to the player, and podcast feed expansion against a local HTTP
 * server.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names are shared by both managers; only action and broadcast names use a per-manager
     * prefix.
     */
    private static final String EXTRA = "com.welretec.myapp.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    private static String prefix(Class<?> cls) {
        return cls == Audio427146_PlaylistManager.class
                ? Audio427146_PlaylistManager.getActionPrefix() : Audio427144_PlaylistManager.getActionPrefix();
    }

    private static void seed(Class<?> cls, Playlist playlist) {
        if (cls == Audio427146_PlaylistManager.class)
            Audio427146_PlaylistManager.setLoadedPlaylist(playlist);
        else
            Audio427144_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private static Playlist loaded(Class<?> cls) {
        return cls == Audio427146_PlaylistManager.class
                ? Audio427146_PlaylistManager.getLoadedPlaylist() : Audio427144_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The maximum age is in milliseconds; a load with 0 succeeds, while 1 after a 20 ms sleep
     * reports STALE.
     */
    private Intent intent(Class<? extends IntentService> cls, String action, String file, long maxAge) {
        return new Intent(prefix(cls) + "action." + action, null, app, cls)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * handleIntent runs the work on the test thread; the idle then delivers the local broadcasts
     * the manager posted.
     */
    private void run(Class<? extends IntentService> cls, Intent intent) {
        Robolectric.buildIntentService(cls, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers one receiver per manager; each receiver matches only its own prefix, so an earlier
     * one stays silent for the next manager.
     */
    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the prefix and the 10 characters of "broadcast.", so
                // "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED", followed by the status
                // extra or "null" when absent.
                events.add(intent.getAction().substring(prefix.length() + 10) + " "
                        + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void eachManagerSavesLoadsAndReportsStaleMissingAndCancelled() throws Exception {
        for (Class<? extends IntentService> cls : Arrays.asList(
                Audio427146_PlaylistManager.class, Audio427144_PlaylistManager.class)) {
            events.clear();
            listen(prefix(cls));
            Playlist list = new Playlist.PlaylistExpander("list", "folder").addTracks(
                    new String[]{"a.wav", "http://127.0.0.1/b.mp3"}, new String[]{"A", "B"},
                    new String[]{"", ""}, new String[]{"asset", "url"}).build();
            // A non-default current index and repeat mode are set so the round trip shows both are
            // saved and restored.
            list.setCurrent(1);
            list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            seed(cls, list);
            run(cls, intent(cls, "SAVE", "m.json", 0));
            // Clearing the held playlist makes the loaded one come only from the file.
            seed(cls, null);
            run(cls, intent(cls, "LOAD", "m.json", 0));
            Playlist back = loaded(cls);
            assertTrue(list.isSameList(back));
            assertEquals("folder", back.folder);
            assertEquals(1, back.currentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
            // The "asset" type string comes back as Kind.ASSET.
            assertEquals(AudioItem.Kind.ASSET, back.getTrack(0).kind);

            // The sleep makes the saved file older than the 1 ms maximum age used next.
            Thread.sleep(20);
            run(cls, intent(cls, "LOAD", "m.json", 1));
            // A file that was never written gives NOT_FOUND.
            run(cls, intent(cls, "LOAD", "none.json", 0));

            // The EXPAND intent is created but not yet handled, so the CANCEL command reaches the
            // service first and the expansion reports CANCELLED_EXPANDING.
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(cls, intent(cls, "EXPAND", "m.json", 0)).create();
            manager.get().onStartCommand(intent(cls, "CANCEL", null, 0), 0, 1);
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the first five events are compared, in the order the steps above ran.
            assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED null",
                    "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                    "ERROR CANCELLED_EXPANDING"), events.subList(0, 5));
        }
    }

    @Test
    public void eachManagerHandsTheExpandedListToThePlayer() throws Exception {
        for (Class<? extends IntentService> cls : Arrays.asList(
                Audio427146_PlaylistManager.class, Audio427144_PlaylistManager.class)) {
            // A fresh player per manager, destroyed at the end of the iteration so it does not
            // receive the next manager's list.
            ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
            // The player holds the list the screen seeds before expansion, with its repeat mode.
            Playlist seedList = new Playlist.PlaylistExpander("list", "Audio427146/playlist_1").build();
            seedList.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            player.get().setPlaylist(seedList);
            seed(cls, seedList);
            // An empty file name with the four resource arrays makes the manager expand from
            // resources; the player then holds three tracks and keeps the seeded ALL_TRACKS mode.
            run(cls, intent(cls, "EXPAND", "", 0)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio427146_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio427146_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio427146_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio427146_track_types));
            Playlist playing = player.get().getPlaylist();
            assertEquals(3, playing.size());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
            player.destroy();
        }
    }

    @Test
    public void expanderReplacesPodcastByFeedEpisodesAndStopsOnFailureOrCancel() throws Exception {
        // Holds the /slow handler open until the finally block releases it.
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 binds a free port, read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // A two-item feed: the first item has title, description and a typed enclosure, the
            // second only a title and enclosure URL.
            byte[] body = ("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                    + "<channel><title>Cast</title><description>About</description><language>en</language>"
                    + "<copyright>(c) Me</copyright><itunes:author>Host</itunes:author>"
                    + "<image><url>http://127.0.0.1/art.png</url><title>Logo</title></image>"
                    + "<item><title>Ep 1</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Blocks up to 10 s and then answers 404, so the expander is cancelled while its request
        // is still open.
        server.createContext("/slow", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Audio427146/playlist_1");
            // Author set on the expander before build, checked later to stay "Kept" over the
            // feed's itunes author.
            expander.author = "Kept";
            Playlist list = expander.addTracks(new String[]{"a.wav", base + "/feed"}, new String[]{"A", "P"},
                    new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
            // Three tracks: the asset track plus the feed's two episodes in place of the podcast
            // entry.
            assertEquals(3, list.size());
            AudioItem first = list.getTrack(1);
            assertEquals(Arrays.asList("http://127.0.0.1/1.mp3", "Ep 1", "First", AudioItem.Kind.URL),
                    Arrays.asList(first.url, first.title, first.description, first.kind));
            assertEquals("Ep 2", list.getTrack(2).title);
            assertEquals(Arrays.asList("Audio427146/playlist_1", "Audio427146/playlist_1", "Kept", "About",
                    "http://127.0.0.1/art.png", "en", "(c) Me"), Arrays.asList(list.name, list.folder,
                    list.author, list.description, list.artwork, list.language, list.copyright));

            // A 404 feed makes build return null.
            assertNull(new Playlist.PlaylistExpander("x", null).addTracks(new String[]{base + "/none"},
                    new String[0], new String[0], new String[]{"podcast"}).build());

            final Playlist.PlaylistExpander slow = new Playlist.PlaylistExpander("x", null)
                    .addTracks(new String[]{base + "/slow"}, new String[0], new String[0], new String[]{"podcast"});
            // Prefilled with a non-null list, so assertNull proves build's result was actually
            // assigned.
            final Playlist[] result = {list};
            Thread worker = new Thread(() -> result[0] = slow.build());
            worker.start();
            // Waits up to about five seconds for build to be running, so the cancel lands
            // mid-request.
            for (int i = 0; i < 500 && !slow.isRunning(); i++)
                Thread.sleep(10);
            slow.cancel();
            worker.join(5000);
            assertNull(result[0]);
            assertTrue(slow.isCancelled());
        } finally {
            // Releases the blocked /slow handler before the server is stopped.
            release.countDown();
            server.stop(0);
        }
    }
}
