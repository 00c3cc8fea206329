/*
 * Tests the track-info dialog opened from a row's context menu on the launched screen. A live row
 * fetches a status page from a local HTTP server, while asset rows get their tags through
 * Robolectric's metadata retriever shadow. Each request first shows a progress dialog and then an
 * info dialog, whose visible fields are gathered into an ordered map. The second test also
 * recreates the screen mid-load, with the playlist manager's saved status set to loading, and
 * expects the same tags to show again.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" from a row's context menu of the started screen, read from dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    private final Host host = new Host();

    @Test
    public void loadedLiveAndMissingAssetTracks() throws Exception {
        // Counts requests to any path other than /ok/7.html, to prove a failing page is fetched
        // only once.
        AtomicInteger badHits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The live dialog is expected to show "Listeners: 12 (9 unique)", "Bitrate: 128 kbps"
            // and the song "Band - Song" from these fields.
            byte[] body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
            boolean ok = exchange.getRequestURI().getPath().equals("/ok/7.html");
            if (!ok)
                badHits.incrementAndGet();
            // A length of -1 tells HttpExchange there is no body, as used for the 404.
            exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
            exchange.getResponseBody().write(ok ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Audio427146 screen = host.launch().get();
            // As when the playlist manager has loaded a saved list holding these tracks.
            host.load(new Playlist.PlaylistExpander(
                    "com.welretec.myapp.Audio427146", "Audio427146/playlist_1")
                    .addTracks(new String[]{base + "/ok", base + "/bad", "missing.wav"},
                            new String[]{"Radio", "Dead radio", "Lost"}, new String[]{"desc", "gone", "not there"},
                            new String[]{"live", "live", "asset"}).build());

            // A live row shows title, shoutcast and description, in that order, with the row name
            // and current song joined by a blank line.
            Map<String, String> live = trackInfo(screen, 0);
            assertEquals("[title, shoutcast, description]", live.keySet().toString());
            assertEquals("Radio\n\nBand - Song", live.get("title"));
            assertTrue(live.get("shoutcast"), live.get("shoutcast").matches("(?s).*Listeners: 12 \\(9 unique\\).*Bitrate: 128 kbps"));

            // A page that fails is asked once; the dialog opens without stream status either way.
            for (int i = 0; i < 2; i++) {
                // The second pass still expects one bad hit, so reopening the dialog makes no new
                // request.
                assertEquals("{title=Dead radio, description=gone}", trackInfo(screen, 1).toString());
                assertEquals(1, badHits.get());
            }
            // A missing asset shows no tags and no stream status, only title and description.
            assertEquals("{title=Lost, description=not there}", trackInfo(screen, 2).toString());
        } finally {
            // Runs even when an assertion fails, so the server and host are always stopped.
            server.stop(0);
            host.stop();
        }
    }

    @Test
    public void shippedAssetShowsItsTags() throws Exception {
        // Robolectric keys a descriptor source by fd and offset; the screen opens its own.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform maps every descriptor to "asset", so metadata stored under this key
        // reaches whatever descriptor the screen opens.
        DataSource source = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ActivityController<Audio427146> screen = host.launch();
        // Title and description come from the playlist row; artist, album and year come from the
        // shadow metadata.
        String tags = "{title=Middle tone, artist=Tone Maker, album=Tones, year=2024, description=A sine tone"
                + " at 440 Hz, one and a half seconds long}";
        assertEquals(tags, trackInfo(screen.get(), 1).toString());

        // Turned while the info loads and the playlist manager still loads the list: the
        // restored spinner fetches the info again.
        askTrackInfo(screen.get(), 1);
        // commit writes the status synchronously, so the recreated screen reads LOADING.
        screen.get().getSharedPreferences("com.welretec.myapp.Audio427146.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        screen.recreate();
        // The recreated screen must bring up its own info dialog without a new menu choice.
        assertEquals(tags, shownInfo().toString());
        host.stop();
    }

    /** Chooses "Track info" on a row as a user would; returns the fields dialog 2 shows. */
    private Map<String, String> trackInfo(Audio427146 screen, int row) throws Exception {
        Dialog progress = askTrackInfo(screen, row);
        Map<String, String> shown = shownInfo();
        // The spinner must be gone once the info dialog has shown and been dismissed.
        assertFalse(progress.isShowing());
        return shown;
    }

    /** Chooses "Track info" on a row; returns the spinner that shows while the info loads. */
    private static Dialog askTrackInfo(Audio427146 screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row)
                .itemView.createContextMenu(menu);
        // Group 6 holds "Track info"; every matching item is selected.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                screen.onContextItemSelected(menu.getItem(i));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The spinner must already be showing right after the choice.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for dialog 2; returns the fields it shows and closes it. */
    private Map<String, String> shownInfo() throws Exception {
        // Waits until the newest dialog is a showing AlertDialog, not the spinner.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Map<String, String> shown = new LinkedHashMap<>();
        shown.put("title", text(dialog, "title_text"));
        // The array fixes map order, which the key-set and toString assertions rely on; title is
        // always read.
        for (String name : new String[]{"artist", "album", "year", "shoutcast", "description"}) {
            int shows = view(dialog, name + "_text").getVisibility();
            // Heading, line and text are shown together or are all GONE.
            assertTrue(name, (shows == View.VISIBLE || shows == View.GONE)
                    && shows == view(dialog, name + "_heading").getVisibility()
                    && shows == view(dialog, name + "_line").getVisibility());
            if (shows == View.VISIBLE)
                shown.put(name, text(dialog, name + "_text"));
        }
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        return shown;
    }

    private static View view(Dialog dialog, String id) {
        // Resolves view ids by name in the app package, so helpers can address fields as strings.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", "com.welretec.myapp"));
    }

    private static String text(Dialog dialog, String id) {
        // String.valueOf turns null text into "null".
        return String.valueOf(((TextView) view(dialog, id)).getText());
    }
}
