/*
 * Drives the audio playback service under Robolectric against the tracks of one asset folder. It
 * checks the state broadcasts, play, next, previous, pause, stop and repeat rules, shuffled order,
 * and playing a playlist the service must first load. setUp registers every asset track with the
 * shadow media player as one second long, builds a playlist from them, collects state broadcasts
 * into states, and creates the service. send and endTrack then push commands and clock time
 * through the main looper, and the tests read the service and playlist back.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String FOLDER = "Audio427146/playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist list;
    private int last;

    @Before
    public void setUp() throws Exception {
        // Asset tracks are opened as file descriptors into the APK; the offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Lists the folder's file names; each becomes one track in list order.
        String[] files = app.getAssets().list(FOLDER);
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The titles array is passed twice to addTracks, so each track's description equals
            // its title.
            titles[i] = "T" + i;
            types[i] = "asset";
            // The shadow player knows a source only if its key matches the one built when the
            // service opens the same asset, hence the fd-and-offset key from the transform above.
            // Each track gets MediaInfo(1000, 0), a 1000 ms duration with no preparation delay.
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + files[i]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            afd.close();
        }
        // The repeat checks need the last track to differ from the first, and next from track 0
        // needs track 1, so at least two files are required.
        last = files.length - 1;
        assertTrue(last >= 1);
        list = new Playlist.PlaylistExpander("list", FOLDER).addTracks(files, titles, titles, types).build();

        // An intent matches a filter only if every category it carries is in the filter, so
        // CATEGORY_DEFAULT is added in case the broadcasts carry it.
        IntentFilter filter = new IntentFilter("com.welretec.myapp.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // States are appended in arrival order; lastState reads the newest one.
                states.add(intent.getStringExtra("com.welretec.myapp.extra.STATE"));
            }
        }, filter);
        // create() runs onCreate only; nothing plays until send delivers a command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Sends one command to the service with a track index, -1 where the tests pass no track, then
     * idles the main looper so posted player callbacks and broadcasts run before the assertions.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.welretec.myapp.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by 1100 ms, past the 1000 ms track length, so the shadow player
     * completes the track and the service reacts.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Throws if no state has been broadcast yet.
     */
    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playsAssetPlaylistWithNextPreviousAndRepeatRules() {
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        // A first play broadcasts Preparing then Playing; after pause, states is cleared so the
        // resume is shown to broadcast only Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("T0", service.getTitle());
        assertEquals(1000, service.getDuration());

        send(service.getNextAction(), -1);
        assertEquals(1, list.currentIndex());
        assertEquals("T1", service.getCurrentItem().title);
        assertEquals("Playing", lastState());
        send(service.getPrevAction(), -1);
        assertEquals("T0", service.getTitle());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        states.clear();
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states);

        // OFF: the end of the last track stops the player.
        send(service.getPlayAction(), last);
        endTrack();
        assertEquals("Stopped", lastState());
        // Once stopped the service reports position -1 and is no longer active.
        assertEquals(-1, service.getPosition());
        assertFalse(service.isActive());

        // ONE_TRACK: finishing track 0 starts track 0 again and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        endTrack();
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: finishing the last track wraps to index 0 instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), last);
        endTrack();
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInADrawnOrder() {
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(list);
        // -1 leaves the choice of first track to the service.
        send(service.getPlayAction(), -1);
        List<Integer> played = new ArrayList<>();
        // Records each track's index before its end; the loop ends when the service stops after
        // the last drawn track.
        while (service.isPlaying()) {
            played.add(list.currentIndex());
            endTrack();
        }
        // Distinct count and total count both equal the track count, so no track repeats and none
        // is skipped.
        assertEquals(last + 1, new HashSet<>(played).size());
        assertEquals(last + 1, played.size());

        // The drawn order is random: over 20 tracks it is not the sequential one, and previous
        // walks it backwards.
        String[] urls = new String[20];
        for (int i = 0; i < urls.length; i++)
            urls[i] = "http://127.0.0.1/" + i;
        // Twenty URL tracks with no folder and an empty types array, driven directly on the
        // playlist without the service.
        Playlist big = new Playlist.PlaylistExpander("big", null).addTracks(urls, urls, urls, new String[0]).build();
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist.seedRandom();
        List<Integer> order = new ArrayList<>();
        // Collects the index each advance lands on until advance returns false.
        while (big.advance(Playlist.AdvanceMode.END_OF_TRACK))
            order.add(big.currentIndex());
        assertEquals(20, new HashSet<>(order).size());
        // The sorted list is the ascending order; the drawn order equals it with chance 1 in 20
        // factorial.
        assertNotEquals(new ArrayList<>(new java.util.TreeSet<>(order)), order);
        // After the last drawn track, order.get(19), previous returns to the one drawn before it.
        big.previous();
        assertEquals(order.get(18), Integer.valueOf(big.currentIndex()));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughTheManagerThenPlays() throws Exception {
        // Writes the playlist to saved.json for the manager to load.
        new Playlist.PlaylistStore(list).write(app, "saved.json");
        Intent load = Audio427146_PlaylistManager.createLoadIntent(app, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.welretec.myapp.extra.TRACK_INDEX", 1)
                .putExtra("com.welretec.myapp.extra.PLAYLIST_ID", "list")
                .putExtra("com.welretec.myapp.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No playlist was set on the service in this test, so this play broadcasts no state yet.
        assertTrue(states.isEmpty());

        // Robolectric records started services instead of running them, so the test runs the
        // manager on the recorded intent itself.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Robolectric.buildIntentService(Audio427146_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // After the load, the service holds the saved list and plays the requested index 1, titled
        // T1.
        assertTrue(list.isSameList(service.getPlaylist()));
        assertEquals("T1", service.getTitle());
        assertTrue(service.isPlaying());
    }
}
