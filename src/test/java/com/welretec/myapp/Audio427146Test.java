/*
 * Exercises the Audio427146 screen end to end through Host. Each case launches the screen and acts
 * on it as a user would: clicks, row taps, options and context menu choices, and seek bar changes.
 * It then checks both the views and the AudioService or AudioCacheService that Host exposes.
 * host.run() follows actions so that posted work finishes before the asserts, and host.until waits
 * for work that completes on other threads.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * The audio screen's jobs, through Audio427146 as the app's start builds it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427146Test {

    private final Host host = new Host();
    private Audio427146 screen;

    @After
    public void tearDown() {
        host.stop();
    }

    private Audio427146 launch() throws Exception {
        // Stored in the field so the helpers act on the latest launch; a second launch replaces
        // it.
        return screen = host.launch().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Runs the work the click posted before the caller asserts.
        host.run();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Returns null when the row at that index isn't laid out, which the scrolling case relies
        // on.
        return list.getLayoutManager().findViewByPosition(index);
    }

    /** The options menu as the action bar holds it. */
    private Menu menu() throws Exception {
        // Invalidating and then running lets the activity rebuild the toolbar's menu.
        // onPrepareOptionsMenu is then called on that menu before it is returned.
        screen.invalidateOptionsMenu();
        host.run();
        Menu menu = ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row: its context-menu entry of that group, or null. */
    private MenuItem entry(int row, int group) {
        // A fresh ContextMenuBuilder on each call, so every long press rebuilds the entries from
        // the current playlist and cache state. The first item of the requested group wins.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        }
        return null;
    }

    /** Long-presses a row and chooses the context-menu entry of that group. */
    private void choose(int row, int group) throws Exception {
        MenuItem item = entry(row, group);
        if (item == null)
            throw new AssertionError("no entry of group " + group);
        // The item is passed straight to onContextItemSelected, as the framework does when an
        // entry is chosen.
        screen.onContextItemSelected(item);
        host.run();
    }

    /** The playlist manager hands the screen a list of these tracks. */
    private void load(String folder, String[] files, String type) throws Exception {
        // Every file gets the same type, and files is passed as both of the first two arrays.
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        host.load(new Playlist.PlaylistExpander(Audio427146.class.getName(), folder)
                .addTracks(files, files, new String[0], types).build());
    }

    @Test
    public void listsTheShippedTracksWithIdleControls() throws Exception {
        // The screen starts on the shipped tracks with nothing playing: play shows, pause is
        // hidden and the seek bar is disabled.
        launch();
        assertEquals("Low tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("High tone", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playPauseRowTapNextPreviousAndSeekDriveThePlayer() throws Exception {
        launch();
        AudioService audio = host.audio();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // "0:02" is TimeFormatter's m:ss for a duration from 2000 to 2999 ms.
        assertEquals("0:02", text(R.id.time_total));

        row(1).performClick();
        host.run();
        assertEquals("Middle tone", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. A 1500 ms
        // seek shows as "0:01" because the seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Stop is reached only through the options menu. Afterwards the title is an empty string,
        // unlike the no-track text shown at start.
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlayerState.Stopped, audio.getState());
        assertEquals("", text(R.id.track_title));

        // Stopped, next only moves the selection, and the marked row follows it.
        click(R.id.next);
        assertFalse(row(1).isActivated());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void aTrackThePlayerFailsOnLeavesItsErrorInTheTitle() throws Exception {
        launch();
        // A MediaInfo with a 2000 ms duration and an error (what 1, extra 0) scheduled 500 ms in.
        // Every data source gets it.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 0);
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> broken);
        click(R.id.play);
        // Idling a second carries playback past the 500 ms error. The title then shows the track
        // name with "1/0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlayerState.Stopped, host.audio().getState());
        assertEquals("Low tone: playback error 1/0", text(R.id.track_title));
    }

    @Test
    public void currentTrackScrollsALongListToThePlayingRow() throws Exception {
        launch();
        // Forty copies of one asset make the list longer than the screen, so after scrolling to
        // 39, row 2 is no longer laid out.
        String[] files = new String[40];
        Arrays.fill(files, "low_tone.wav");
        load("Audio427146/playlist_1", files, "asset");
        row(2).performClick();
        host.run();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(39);
        host.run();
        assertNull(row(2));

        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        host.run();
        // Going to the current track scrolls back to the row tapped earlier and shows it as
        // activated.
        assertTrue(row(2).isActivated());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        launch();
        // Each tap on the repeat indicator advances the mode and shows a toast; the first tap from
        // the start gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());

        // A new screen reads the kept modes; the menu shows and changes them.
        launch();
        Menu menu = menu();
        // The two repeat taps before the relaunch left the mode at ALL, and the relaunched menu
        // shows it checked.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, host.audio().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        // Starting from OFF, three taps land back on OFF, so the indicator cycles OFF, ONE_TRACK,
        // ALL.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingOrChosenTrack() throws Exception {
        launch();
        // With nothing played yet, going to the current track only shows a toast.
        screen.onOptionsItemSelected(menu().findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Group 4 isn't one of the adapter's 11 to 19, so it comes from the screen's own menu
        // listener. Chosen on row 2, it shares that row's title.
        choose(2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.play);
        // Once a track is playing, the options menu's share names the playing track.
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        assertEquals("Listening to Low tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheManagerHasExpandedAndSavedTheList() throws Exception {
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        screen = host.launch(saved).get();
        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // Right after refresh is chosen, and before host.run, the item's action view is expanded.
        // Running the posted work collapses it once the list has been saved.
        assertTrue(refresh.isActionViewExpanded());

        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio427146_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio427146_playlist.json").exists());
        // The saved list holds the three shipped tracks.
        assertEquals(3, Audio427146_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void downloadAndPlayThenDeleteThroughTheCacheService() throws Exception {
        // Port 0 lets the system choose a free port. Every request gets 4000 zero bytes labelled
        // audio/mpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4000]);
            }
        });
        server.start();
        try {
            launch();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            // The URL serves as the track's name and title, so the title assertion below compares
            // against the URL.
            load("Songs", new String[]{url}, "url");

            AudioCacheService cache = host.cache();
            AudioService audio = host.audio();
            // Group 11 is download-and-play. until waits until the cache holds the file and the
            // player is playing it from disk rather than streaming it.
            choose(0, 11);
            host.until(() -> cache.isDownloaded(url) && audio.isPlaying());
            assertEquals(url, audio.getTitle());
            assertFalse(audio.isStreaming());
            File file = new File(cache.getFilePath(url));
            assertTrue(file.exists());
            // The row's entries follow the cache and the player: downloaded and paused.
            click(R.id.pause);
            // Being downloaded removes download (12), and being paused swaps pause (16) for resume
            // (15).
            assertNull(entry(0, 12));
            assertNull(entry(0, 16));
            assertNotNull(entry(0, 15));

            // Group 19 deletes the download.
            choose(0, 19);
            // The map is told after the file is gone.
            host.until(() -> !cache.isDownloaded(url));
            assertFalse(file.exists());
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave the port bound.
            server.stop(0);
        }
    }
}
