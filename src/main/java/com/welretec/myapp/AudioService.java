/*
 * onStartCommand takes commands as intents and MediaPlayer reports back through its listeners,
 * while playlist-manager worker threads reach the running instance through static methods that
 * post to the main-looper handler. play builds a fresh MediaPlayer for each track and prepares it
 * asynchronously; only onPrepared starts it, so the prepared flag guards every query to the
 * player. Every change of state is copied into the playlist and broadcast. A self-repeating
 * runnable broadcasts the position once a second during playback. Completion advances the playlist
 * or stops, and any failure stops the service before broadcasting the error.
 */
package com.welretec.myapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the APK's assets, a
 * downloaded track from its cache file, url and live tracks by streaming. Started with the play, pause, stop, previous and next actions and
 * bound by the screen, it reports its state through local broadcasts and runs in the foreground
 * with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player or a released one, Preparing means prepareAsync is running, and
     * Playing and Paused follow start and pause.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.welretec.myapp.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    /**
     * Extras of a PLAY intent: a TRACK_INDEX of -1 means the current track, and PLAYLIST_ID
     * together with PLAYLIST_LOAD_INTENT asks for a playlist the service does not hold.
     */
    static final String EXTRA_TRACK_INDEX = "com.welretec.myapp.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.welretec.myapp.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.welretec.myapp.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welretec.myapp.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Local broadcasts to the screen; broadcast adds CATEGORY_DEFAULT to each one.
     */
    static final String BROADCAST_STATE_CHANGED = "com.welretec.myapp.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.welretec.myapp.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welretec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.welretec.myapp.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.welretec.myapp.broadcast.ERROR";
    static final String EXTRA_STATE = "com.welretec.myapp.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.welretec.myapp.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.welretec.myapp.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.welretec.myapp.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    /**
     * startForeground and notifyStatus share this id, so a status update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 427146;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Track to play once a playlist requested with PLAYLIST_LOAD_INTENT arrives. */
    public int pendingIndex;
    /**
     * playOnLoad and awaitedPlaylistId tie a pending PLAY to the playlist it asked for, and
     * onPlaylistLoaded ignores any other list.
     */
    private boolean playOnLoad;
    private String awaitedPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Replaced on each play and released by releasePlayer; prepared is true only from onPrepared
     * until the next release.
     */
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Used only while no playlist is held; with a playlist, getRepeatMode reads the playlist's own
     * mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Main-looper handler: the static entry points post here, so the playlist and player fields
     * change on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Reschedules itself every 1000 ms only while Playing; the first run that sees another state
     * ends the chain, and releasePlayer removes a pending run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published for the static onPlaylist calls; onDestroy clears it only if it still points
        // to this instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Previous and next move only when the playlist agrees, and moveTo plays the new track
            // unless playback is stopped.
            if (playlist != null && playlist.previous())
                moveTo(playlist.currentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
                moveTo(playlist.currentIndex());
        }
        // The system does not restart the service after killing it; playback needs a new intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops pending position updates and posted playlist callbacks before the player is
        // released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY for a playlist the service does not hold asks the playlist manager to load it and
     * plays when onPlaylistLoaded hands it over; otherwise it plays TRACK_INDEX (the current track
     * for -1), resuming it when it is the paused track.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: a PLAY for list B while list A is held stores the index, sends the load intent
        // and returns; a later onPlaylistLoaded for B plays that index.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingIndex = index;
            playOnLoad = true;
            awaitedPlaylistId = playlistId;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The title shows as now-playing text while the list loads.
            if (title != null)
                broadcastText(title);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the pending play and reports the exception text.
                playOnLoad = false;
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null)
            return;
        // An out-of-range index, -1 included, falls back to the playlist's current index.
        if (!playlist.isValidIndex(index))
            index = playlist.currentIndex();
        // If that is still -1, the playlist advances manually once and its new current index is
        // used.
        if (index == -1 && playlist.advance(Playlist.AdvanceMode.MANUAL))
            index = playlist.currentIndex();
        // Resumes only when paused on the same track at that index; any other case goes through
        // play and starts the track from the beginning.
        if (state == PlayerState.Paused && index == playlist.currentIndex()
                && AudioItem.areSameTrack(currentItem, playlist.getTrack(index))) {
            // The paused player is still prepared, so start resumes it at its position without
            // preparing again.
            player.start();
            setState(PlayerState.Playing);
        } else if (playlist.isValidIndex(index)) {
            play(index);
        }
    }

    /** Called by a playlist manager's worker thread after it loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so an onDestroy that clears instance cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread: if a PLAY for another list came in since, or the
                // load intent was cancelled, this result is ignored.
                if (service.playOnLoad && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.playOnLoad = false;
                    service.setPlaylist(loaded);
                    // A pending index outside the loaded list falls back to 0, and nothing plays
                    // if 0 is not valid either.
                    int index = loaded.isValidIndex(service.pendingIndex) ? service.pendingIndex : 0;
                    service.pendingIndex = 0;
                    if (loaded.isValidIndex(index))
                        service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread with the expansion of a playlist. A service
     * holding that list takes the expansion in its place, keeping its repeat and shuffle modes.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // isSameAs decides whether the expansion replaces the held list; the repeat and
                // shuffle modes are copied over, so the user's choices survive the swap.
                if (expanded.isSameAs(service.playlist)) {
                    expanded.repeatMode = service.playlist.repeatMode;
                    expanded.shuffleMode = service.playlist.shuffleMode;
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public void setPlaylist(Playlist playlist) {
        // The new playlist takes the service's current state, so both agree from the start.
        this.playlist = playlist;
        if (playlist != null)
            playlist.state = state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played or paused; null when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public String getTitle() {
        // Never null: empty text when there is no track or the track has no title.
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getPosition() {
        // -1 while no prepared player exists; otherwise MediaPlayer's position in milliseconds.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored until the player is prepared.
        if (prepared) {
            player.seekTo(position);
            // The player seeks in the background: the screen is told where it goes.
            broadcastPosition(position);
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // A url or live track counts as streaming only when no cache file serves it and playback
        // is not stopped.
        return currentItem != null && currentItem.isStream() && cachedFile(currentItem) == null
                && state != PlayerState.Stopped;
    }

    /** Busy with a track: preparing or playing it. */
    public boolean isActive() {
        return state == PlayerState.Preparing || state == PlayerState.Playing;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept on the service for use while no playlist is held, and copied into the current
        // playlist.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Previous or next: plays the new track unless stopped, when only the selection moves. */
    private void moveTo(int index) {
        // While stopped only the selection moves: the screen hears of the new track, but nothing
        // plays.
        if (state == PlayerState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            play(index);
        }
    }

    private void play(int index) {
        // The order matters. The index is set first, and the old player is released before the new
        // one exists. The listeners are attached before the source and prepareAsync, so
        // asynchronous errors reach onError.
        playlist.setCurrent(index);
        AudioItem item = playlist.getTrack(index);
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A source that cannot be opened stops the service and broadcasts the title and the
            // message instead of preparing.
            setSource(player, item);
        } catch (IOException | RuntimeException e) {
            fail(item.title + ": " + e.getMessage());
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastText(getTitle());
        // Goes foreground with its notification before the possibly slow asynchronous prepare
        // begins.
        startForeground(NOTIFICATION_ID, buildNotification());
        player.prepareAsync();
    }

    /** The downloaded file of a url track, or null when the cache doesn't hold it. */
    private static String cachedFile(AudioItem item) {
        // Uses the map registered under the cache file name; only cacheable url tracks that the
        // map marks as downloaded get a path.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        return map != null && item.isCacheable() && map.isDownloaded(item.url)
                ? map.getFilePath(item.url) : null;
    }

    /** An asset track from assets/folder/url, a downloaded one from its file, any other from its address. */
    private void setSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder music with url a.mp3 opens music/a.mp3 from the assets, and an empty
            // or null folder opens a.mp3.
            String path = folder != null && folder.length() > 0 ? folder + '/' + item.url : item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closed in finally, whether or not setDataSource throws.
                afd.close();
            }
        } else {
            String cached = cachedFile(item);
            // A downloaded copy is used in place of the network address.
            mp.setDataSource(cached != null ? cached : item.url);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that is no longer current are ignored.
        if (mp != player)
            return;
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
        // Removed before posting, so at most one position chain runs.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // END_OF_TRACK lets the playlist choose the next track; when it does not advance, playback
        // stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.END_OF_TRACK))
            play(playlist.currentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getTitle() + ": playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // Leaves the foreground but keeps the notification, so the paused track stays visible.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        // Only a real change of state is broadcast, so a repeated stop sends nothing new.
        if (state != PlayerState.Stopped)
            setState(PlayerState.Stopped);
        stopForeground(true);
        // Ends the started state; the service is destroyed once no client is bound either.
        stopSelf();
    }

    /** Stops first, so the screen's stopped state doesn't blank the error it shows. */
    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        // Cleared first, so getPosition and getDuration stop asking the old player.
        prepared = false;
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
        // Only Playing and Paused refresh the notification, because Stopped removes it in stop.
        if (newState == PlayerState.Playing || newState == PlayerState.Paused)
            notifyStatus();
    }

    private void notifyStatus() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null)
            manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later, and creating an existing
        // channel again does not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getTitle())
                .setOngoing(state != PlayerState.Paused);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Tapping the notification opens the package's launch activity, if the package has one.
        if (launch != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, 0));
        return builder.build();
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastText(String text) {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, as the cache services' replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
