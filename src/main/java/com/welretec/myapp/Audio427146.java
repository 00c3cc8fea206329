package com.welretec.myapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity class
 */
public class Audio427146 extends AndromoActivity implements
    View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener {
    /**
     * Returned by getActivityName as this activity's event name.
     */
    private static final String EVENT_PREFIX = "Audio";
    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowInterstitial asks it
     * with the key "none".
     */
    private static AndromoActivity.InterstitialHelper interstitialHelper = new AndromoActivity.InterstitialHelper();

    // ****************************************
    // Inner classes
    // ****************************************

    /**
     * Broadcast receiver for AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action. Only the five actions registered in onStart reach
         * here, and each branch updates a different part of the control bar or redraws the track
         * list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returns early for every action, error broadcasts included, when the service is
            // unbound, this activity has no playlist, or the service holds a different playlist.
            // Another list's playback therefore never moves this screen's seek bar or title.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.welretec.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welretec.myapp.extra.STATE");
                // Enum valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException when the state extra is missing, so the service must always
                // send a valid PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Paused shows the play button and starts blinking the current time. The
                    // blinking continues until a Preparing, Playing or Stopped broadcast calls
                    // stopStatusBlink.
                    case Paused:
                        updatePlayButtons(false);
                        // Blink status message
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;
                    // A new track is being prepared, so the title comes from the service, and the
                    // seek bar and current time drop to zero before any position broadcast
                    // arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());

                        updatePlayButtons(true);
                        stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // updateControls reads duration and position from the service and, while
                    // playing, starts the once-a-second seekUpdater loop.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopStatusBlink();
                        break;
                    // On stop the seek bar returns to zero, and the title is blanked unless it
                    // already shows the no_track text, which is then left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopStatusBlink();
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the adapter can mark the current track's
                // new state. trackList is assumed non-null here because onCreate sets it before
                // any receiver is registered.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.welretec.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used directly as seek bar progress, so it must be in the same
                // unit as the duration that updateControls sets as the bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welretec.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.welretec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. When the service is stopped,
                // non-empty text is replaced with "" unless the title is null or already the
                // no_track text. For example, stopped with title "Song A" and incoming "Song B"
                // gives an empty title.
                String text = intent.getStringExtra("com.welretec.myapp.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.welretec.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track moved, so the rows are redrawn to mark the new one.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.welretec.myapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line. A missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.welretec.myapp.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Broadcast receiver for SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welretec.myapp.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.welretec.myapp.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Broadcast receiver for PlaylistManager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Follows the playlist manager's load, expand, save and error broadcasts. A loaded or
         * expanded playlist replaces the playlist field and is shown, and the progress spinner is
         * hidden once expansion ends or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingList is computed before the playlist field is replaced. It is true when the
            // service exists and either holds no playlist or holds one that isSameAs the old
            // field; with no bound service it is false.
            if ("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to AudioService only if it isn't playing another list
                boolean isPlayingList = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)));
                // The modes come from getShuffleMode and getRepeatMode, which prefer the stored
                // preferences, so the user's last choice overrides whatever modes the loaded
                // playlist file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist workingList = Audio427146_PlaylistManager.getLoadedPlaylist();

                // A null loaded playlist leaves the field, the list and the service untouched, and
                // nothing is saved.
                if (workingList != null) {
                    playlist = workingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already points at the new list when syncServicePlaylist
                    // runs, so its isSameList check compares the service's list with the new one.
                    syncServicePlaylist(playlist);

                    // Update the list
                    updateAdapter();
                    // Set buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save for later loading
                    savePlaylist();

                    // When the service was on this list or on none, it gets the new list again
                    // with pendingIndex reset to 0.
                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }

                    // Update position
                    updateControls();
                    // After a reload the seek bar and title are refreshed. If the service is
                    // paused on this list the time blinks again, because updateControls does not
                    // start the blinker.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Blink status message
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
            } else if ("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no saved playlist to load, the list is expanded from the
                // resource arrays instead, and that also shows the progress spinner.
                expandPlaylist();
            } else if ("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to AudioService only if it isn't playing another list
                boolean isPlayingList = !(audioService == null ||
                        (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSameAs(playlist)));
                // Update mode settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Same handoff as the loaded case, except that nothing is saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the
                // controls are not refreshed.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist
                Playlist workingList = Audio427146_PlaylistManager.getLoadedPlaylist();

                if (workingList != null) {
                    playlist = workingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the list
                    updateAdapter();
                    // Set buttons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingIndex = 0;
                    }
                }

                // The spinner is hidden even when no expanded playlist was returned, so a failed
                // handoff does not leave it running.
                hideProgressIndicator();
            } else if ("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws on a name that PlaylistStatus
                // lacks, and a missing extra is skipped by the null check.
                String statusName
                        = intent.getStringExtra("com.welretec.myapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion needs UI work: the spinner started by
                        // expandPlaylist is hidden. Every other error status leaves the screen as
                        // it is.
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ****************************************
    // Fields
    // ****************************************

    // Music controls background color
    private int controlsColor;
    // Current theme index
    int themeIndex = -1;
    // Pending permission request and the track it is for
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, holds a ringtone request across permission dialogs and
     * callbacks: the code is 1 for ringtone, 2 for notification and 3 for alarm, and the arg is
     * the track index. -1 in either means no pending request.
     */
    private int pendingRequestArg = -1;
    // Audio player type
    private PlayerType playerType = PlayerType.STREAM;
    // Toast notification
    private Toast toast = null;

    // Foreground color
    private int activeColor = 0xDFFFFFFF;
    // Color for non-active buttons
    private int inactiveColor = 0xDFFFFFFF;

    // Broadcast receiver for AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // Broadcast receiver for SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;
    // Broadcast receiver for PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;
    // Local broadcast manager instance
    private LocalBroadcastManager broadcastManager;
    // Audio service
    private AudioService audioService;
    // Set true when service is bound
    private boolean serviceBound = false;
    // Set true while service is binding
    private boolean bindRequested = false;
    // Enable/disable set ringtone menu item
    private boolean ringtoneMenuEnabled = true;
    // Enable/disable set notification menu item
    private boolean notificationMenuEnabled = true;
    // Enable/disable set alarm menu item
    private boolean alarmMenuEnabled = true;
    // Enable/disable share context menu item
    private boolean shareContextEnabled = true;
    // Enable/disable share action menu item
    private boolean shareActionEnabled = true;
    // Track list layout
    protected LinearLayoutManager layoutManager;
    // Blinks current time text
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible, so successive runs
        // make it blink. How often it runs is decided inside StatusBlinker.
        @Override
        public void run() {
            // Without the view nothing changes and blinkVisible is not flipped, so the phase
            // resumes where it left off once the view is found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Tracks visibility of text
    private boolean blinkVisible = false;

    // Posts track info dialog updates
    private final Handler handler = new Handler();
    // Updates seekbar
    private Runnable seekUpdater = new Runnable() {
        // Copies the service's position into the seek bar and time label, then reposts itself
        // after 1000 ms only while the service is playing, so the loop ends by itself on pause or
        // stop.
        @Override
        public void run() {
            // onStop sets seekBar to null, so a run that is already posted returns here and the
            // loop ends without touching views that are no longer in use.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            // -1 means the service has no position yet. The text then shows 0:00, and the progress
            // of -1 is clamped by the seek bar to its minimum.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(seekUpdater, 1000);
        }
    };
    // Display current rotation
    private int displayRotation = -1;
    // Shows we are expected to expand to display action items
    private boolean playlistExpandable;
    // Track to play
    private int autoPlayTrack = -1;
    // Set true if we have yet to delegate playback to AudioService; this is not the same as
    // "prepared" or "active"
    private boolean pendingAutoPlay;
    // Set true if configuration is changing (e.g., screen rotated)
    private boolean configChanging;
    // Displays rows of AudioItem's
    protected RecyclerView trackList;
    // Holds current playlist
    private Playlist playlist;
    // Shows track progress
    private SeekBar seekBar;
    // Shows current track time
    private TextView currentTimeView;
    // Shows total track length/time
    private TextView totalTimeView;
    // Action bar refresh item
    private MenuItem refreshItem;
    // Tracks if we are supposed to show action bar progress indicator when it is created
    private boolean progressWhenReady;
    // Tracks if we are supposed to show action bar refresh item
    private boolean refreshNeeded;
    // Shows track info dialog
    boolean showingTrackInfo;
    // Shows track title
    private TextView trackTitleView;
    // Status string
    private String trackTitle;
    // Interact with cache service
    private AudioCacheService cacheService;
    // Binds when cache service available
    private boolean cacheBound;
    private AudioCacheController cacheController;
    // Track info dialog view
    private View trackInfoView;
    // Scroll position of track info dialog
    int trackInfoScrollY;
    // Current track info text values
    String trackInfoTitle;
    /**
     * The trackInfo fields are filled by setTrackInfo, written to and read from the saved-state
     * bundle so the dialog survives rotation, and read by onPrepareDialog for dialog 2. A null or
     * empty value hides that field's row.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // For recreating dialog
    AudioItem pendingTrackItem;
    // Fetches track info
    TrackInfoTask trackInfoTask;
    // Stores previously queried URL
    volatile String lastBadHtml;
    /**
     * Looked up lazily in onCreate and updatePlayButtons. updatePlayButtons keeps at most one of
     * the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Syncs cache states with the playlist
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Activity reference
        Audio427146 activity;

        /**
         * Walks the playlist off the main thread and brings each track's cache record in line with
         * the files on disk and with what the audio service is playing. It returns whether any
         * record was written, so onPostExecute redraws the list only when needed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isCacheAllowed = NetworkUtils.isCacheAllowed();
                boolean isAutoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                // Two loops: with an audio service bound, playback states are synced as well;
                // without one, only the file and download checks run.
                if (activity.audioService != null) {
                    // When another playlist is playing, currentItem is AudioItem.empty(), so
                    // isSameTrack matches no row and no row is treated as the current one.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem
                            = (playingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Checked for each track, so the cancel call in onStop stops the walk
                        // partway through a long list.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getTrack(trackIndex);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // A file item loses its flag when caching is not allowed or its file is
                        // missing. A DOWNLOADED item gets its flag set when the file is present;
                        // otherwise its state is reset to NONE. The DOWNLOADED case counts as a
                        // change either way.
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.isFile) {
                                if (!(isCacheAllowed && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure cache file still exists
                                if (isCacheAllowed && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Clear state
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // cachingState is read from the cacheItem fetched above. A QUEUED
                            // track starts downloading only when auto-download is allowed and the
                            // track is cacheable and not live.
                            CacheItem.CacheState cachingState = cacheItem.state;
                            // Check for auto-download
                            if (isAutoDownloadAllowed && cachingState == CacheItem.CacheState.QUEUED) {
                                // Don't cache items that can't be cached
                                if (item.isCacheable() && !item.kind.isLive()) {
                                    activity.cacheService.downloadFile(item.url);
                                }
                            } else if ((cachingState == CacheItem.CacheState.PLAYING
                                    || cachingState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark on a row that is not the service's
                                // current track of this list is changed to STOPPED, for example
                                // after the service has moved to another track.
                                activity.cacheService
                                    .setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track of this playlist takes STREAMING or PLAYING from the
                        // service, or PAUSED. Any other service state leaves the record as it was.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService
                                        .setItemState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService
                                        .setItemState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file and download checks run. No row is
                    // marked playing or stopped.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getTrack(trackIndex);
                        if (item == null)
                            continue;
                        String url = item.url;

                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.isFile) {
                                if (!(isCacheAllowed && activity.cachedFileExists(cacheItem.filePath))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Make sure cache file still exists
                                if (isCacheAllowed && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Clear state
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled task never reaches this redraw, and changed being false also skips it, so a
         * sync that finds nothing to change costs no list refresh.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never touches the list.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Running cache sync task
    private CacheSyncTask cacheSyncTask;

    /**
     * Spinner progress
     */
    private void showProgressIndicator() {
        // refreshItem exists only after onCreateOptionsMenu has run. Until then the request is
        // kept in progressWhenReady, and the menu shows the spinner when it is created.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Hide spinner
     */
    private void hideProgressIndicator() {
        // Also clears any deferred request, so a menu created later does not start a spinner for
        // work that has already finished.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressWhenReady = false;
    }

    @Override
    protected void setMainLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityName() {
        return EVENT_PREFIX;
    }

    @Override
    protected boolean shouldShowInterstitial() {
        // Whether an interstitial is shown is decided by the shared helper for the key "none".
        return interstitialHelper.shouldShow(this, "none");
    }

    @Override
    public void loadAdBanner() {
        // Loads the content ad into contentAdLayout in addition to the superclass banner. onCreate
        // loads the same layout once as well.
        super.loadAdBanner();
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Routes taps from the six control buttons, which onCreate wires to this listener. Play, pause
     * and stop do nothing until the audio service is bound.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        final int id = v.getId();
        // Play first makes this activity's playlist the service's list, then sends the play action
        // with the playlist's current index, or 0 when there is no playlist. The intent targets
        // the service's own class through getClass.
        if (id == R.id.play) {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            final Intent intent = new Intent(
                    audioService.getPlayAction(), // Action
                    null, // Data URI
                    this,
                    audioService.getClass());
            intent.putExtra("com.welretec.myapp.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.currentIndex() : 0);
            intent.putExtra("com.welretec.myapp.extra.PLAYER_TYPE", 0);
            startService(intent);
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            final Intent intent = new Intent(
                    audioService.getPauseAction(), // Action
                    null, // Data URI
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            final Intent intent = new Intent(
                    audioService.getStopAction(), // Action
                    null, // Data URI
                    this,
                    audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // While the service plays this list, previous is done by the service. Otherwise the
            // button only moves this playlist's current index and redraws the rows; no playback
            // starts.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(
                        audioService.getPrevAction(), // Action
                        null, // Data URI
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A local step back changes which row is marked current, and a later play starts
                // there.
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous. The local step uses AdvanceMode.MANUAL, so its wrap and
            // shuffle rules come from Playlist.
            if (isPlayingThisPlaylist()) {
                final Intent intent
                        = new Intent(
                        audioService.getNextAction(), // Action
                        null, // Data URI
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Every mode other than SEQUENTIAL counts as on, so a tap always lands on one of the
            // two modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode along the cycle OFF, ONE_TRACK, ALL_TRACKS and back
            // to OFF, and toasts the new mode.
            Playlist.RepeatMode newRepeatMode;

            switch (getRepeatMode()) {
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab for later use
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio427146_activity_title);

        // Inflates the music controls into the stub. With setInflatedId(View.NO_ID) the inflated
        // root keeps the id set in its own layout, so the button lookups below find the buttons
        // inside it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Include audio controls
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Button click listeners
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayButtons toggles
            // them often. The other buttons are only wired to onClick.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is looked up without a null check and used unchecked by later methods, so the
        // layout must contain R.id.recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The theme index is resolved once. It later picks the default title used in share text.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeIndex(this);
        }

        // Set when track info was showing or being fetched
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a fetch was in progress,
        // and it makes the playlist load below ask for a maximum age of 0 instead of a day.
        if (savedInstanceState != null) {
            // Get saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was running when the state was saved.
            // onPrepareDialog for dialog 3 starts it again when that dialog is restored.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown again at once, before any service broadcast can
            // arrive.
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null)
                setTrackTitle(trackTitle);

            // The spinner and refresh flags come back as they were, so a rotation during expansion
            // keeps the spinner and the refresh action.
            progressWhenReady
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check intent
        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to start as soon as both the service and the adapter are ready; -1
            // means no autoplay. Both onServiceConnected and updateAdapter consume it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // Load or build the playlist unless the playlist manager is already loading it
        if (Audio427146_PlaylistManager.isLoading(this)) {
            // When the manager is already loading, for example after a rotation, no second load is
            // started, and its broadcast will deliver the playlist. The two flags are recomputed
            // only on a fresh start, because a restore has already set them from the bundle.
            if (savedInstanceState == null) {
                // Not restoring state
                refreshNeeded = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio427146_track_types,
                        R.array.Audio427146_track_files);
            }
            if (Audio427146_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        } else {
            // needsExpansion looks at the track types and files arrays to decide whether the list
            // has to be built by the manager service or can be built here.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio427146_track_types,
                    R.array.Audio427146_track_files);
            if (playlistExpandable) {
                // Build using a separate thread
                refreshNeeded = true;
                // The maximum age is 86400000 ms, which is 24 hours, for a saved playlist file.
                // When the track info dialog is showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built synchronously from four resource arrays, with the stored shuffle and
                // repeat modes. The name and the class-name id match what expandPlaylist uses, so
                // isSameAs comparisons with the service's copy can succeed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio427146/playlist_1";
                expander = expander.withResources(this,
                        R.array.Audio427146_track_files,
                        R.array.Audio427146_track_titles,
                        R.array.Audio427146_track_descriptions,
                        R.array.Audio427146_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The hardware volume keys were pointed at the music stream on the line above. The content
        // ad layout is loaded here too.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        ContentAds.load(this, contentAdLayout);

        // Save current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // getDefaultDisplay may give null, and the rotation is then left at -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get updates from settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so a second onStart while the connection is
            // still pending does not bind twice. onStop clears both flags.
            bindRequested = true;
            Intent intent = new Intent("com.welretec.myapp.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.welretec.myapp.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The intent carries the start action
            // and player type 0.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);

        // Dynamic audio service broadcast receiver registration
        if (audioServiceReceiver == null) {
            // The receivers are created and registered only when their fields are null. onStop
            // unregisters them and sets the fields back to null, so each start registers a fresh
            // set. LocalBroadcastManager delivers only broadcasts sent inside this process.
            IntentFilter intentFilter = new IntentFilter("com.welretec.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welretec.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welretec.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welretec.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welretec.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Dynamic set ringtone broadcast receiver registration
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welretec.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welretec.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Dynamic playlist manager receiver registration
        if (playlistReceiver == null) {
            IntentFilter intentFilter
                    = new IntentFilter("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welretec.myapp.Audio427146.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the controls from whatever service state is known. Before the bind completes
        // this takes the no-track path.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only an expandable playlist is saved through the manager. A save already in progress is
        // not started again.
        if (playlistExpandable) {
            // Do not try to save if we're already saving
            if (!Audio427146_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        // Cancelling sets isCancelled, so both the per-track loop and onPostExecute stop without
        // redrawing a list that is going away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService, also while it is still connecting or after it disconnected
        if (bindRequested) {
            // Unbinds whenever a bind was requested, even if the connection has not arrived yet or
            // was lost, and resets both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from AudioCacheService, which onStart binds every time
        unbindService(cacheConnection);
        // The cache connection is unbound on every stop, and the next start binds again, which
        // runs a new sync task.
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle and updateControls look them up again
        // after the next start, and the null seekBar ends any running seekUpdater loop.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate from the same bundle, so this only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read back in onCreate under the same name, so a key must be renamed
     * in both places together.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass first
        super.onSaveInstanceState(savedInstanceState);

        // Save current state
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestart() {
        // Runs when the activity returns from stopped. For an expandable playlist it refreshes the
        // content ad and acts on the manager's last status.
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();

            // React to PlaylistManager service if needed
            PlaylistStatus playlistStatus = Audio427146_PlaylistManager.readStatus(this);
            // EXPANDED triggers a new expansion, and SAVED reloads the saved file with a 24-hour
            // maximum age. Any other status leaves the playlist alone.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The visible scroll position is stored on every pause, so restoreListPosition can bring
        // the list back to it later.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when enabled and removed otherwise. Refresh is kept
        // only when refreshNeeded is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // Keeping refreshItem gives showProgressIndicator something to expand. A spinner requested
        // before the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showProgressIndicator();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.addCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Items that set handled stop here. Others, including the two shuffle choices, also reach
        // the superclass.
        switch (item.getItemId()) {
            // Refresh saves the scroll position first, because expansion replaces the playlist and
            // updateAdapter restores the position from the saved value.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                // Share text starts empty and is built in steps. For a prepared stream titled
                // "Song" it is the listening_to text for "Song", a space and the item's url.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += currentItem.url;
                    }
                } else {
                    // Without a prepared service, the current track of this playlist is described
                    // through formatTrackText.
                    if (playlist != null && playlist.currentIndex() != -1)
                        shareText = formatTrackText(playlist.getCurrentTrack());
                }

                // An empty result falls back to listening_to with the theme's default title.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getDefaultTitle(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // The list scrolls to this playlist's current row. A toast is shown when the list has
            // no current track.
            case R.id.goto_current_track:
                // The list scrolls to this list's current track; the toast is for when it has none.
                if (playlist != null && playlist.currentIndex() != -1)
                    layoutManager.scrollToPosition(playlist.currentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle choices call setShuffleMode without a toast message, so unlike the
            // button they change the mode silently.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices apply only when a playlist exists and, like the shuffle
                // choices, show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop from the menu is sent to the service whatever list it holds, and the item
            // counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), // Action
                            null, // Data URI
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry that matches the current mode. Any shuffle mode other than
        // SEQUENTIAL marks shuffle on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleChoice = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // ONE_TRACK and ALL_TRACKS have their own entries. Every other repeat mode marks
                // the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem repeatChoice;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatChoice = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while fetching it (3)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields. OK and cancel both clear showingTrackInfo, so a closed dialog is not
                // restored after rotation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                // Cancelling the progress dialog cancels the running fetch and drops the pending
                // item, so it is not saved. removeDialog then makes the next showDialog(3) build
                // and prepare a fresh dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Prepares dialog (call for all ids)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 this fills the fields from the trackInfo values. For dialog 3 it starts the
        // fetch, and since the prepare step runs on each show, each showDialog(3) starts a new
        // fetch.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled when the dialog is not marked as showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                // A missing or empty title is shown as the track_has_no_title text, while every
                // other field is hidden when empty.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }
                // Each optional field has a heading, a divider line and a text view, which are
                // made visible together when the value is non-empty and all set to GONE otherwise.
                // Album, year, stream status and description repeat this pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                // Album row, shown only when album text exists.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                // Year row, shown only when year text exists.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // Stream status row; setTrackInfo leaves it empty when the stream status is
                // unknown.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                // The description row also restores the saved scroll offset, because the
                // description is the part of the dialog long enough to scroll.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out.
                        // Scrolling before layout could not reach the saved offset.
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }

                break;

            case 3: {
                // The item comes from pendingTrackItem, which the track-info menu action or a
                // restored bundle sets before the dialog is shown.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live items fetch their stream status, unless their url equals lastBadHtml;
                    // in that case the dialog opens at once without a status.
                    if (item.kind.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackItem = item;
                            StreamTrackInfoListener listener
                                    = new StreamTrackInfoListener(this, item);
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            // Show dialog without stream status
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // Non-live items read their tags: assets from an opened asset descriptor,
                        // everything else from the url.
                        pendingTrackItem = item;
                        AssetTrackInfoListener listener
                                = new AssetTrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // An asset path gets the playlist folder prepended when it has
                                // one. For example, folder "music" and url "a.mp3" give
                                // "music/a.mp3". After a rotation the playlist may still be
                                // loading; both builds give it the folder "Audio427146/playlist_1".
                                String path = item.url;
                                String folder = playlist != null ? playlist.folder : "Audio427146/playlist_1";
                                if (folder != null && !"".equals(folder))
                                    path = folder + '/' + item.url;

                                // openFd throws IOException for a path that is not in the assets.
                                // The catch clears the fetch state and posts
                                // AssetLoadFailedRunnable instead of running the task.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetLoadFailedRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are read by FileTrackInfoTask, which gets the raw
                            // url.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, and MissingTrackInfoRunnable
                    // is posted instead.
                    if (handler != null)
                        handler.post(new MissingTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true when the activity is being recreated for a configuration change. onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch so its listener cannot act on this destroyed activity. The
        // saved-state bundle was already written before this runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    // Defines callbacks for audioService binding, passed to bindService()
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference. Later steps check it for
            // null before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Now that the service is known, the controls switch to the live path if it holds this
            // playlist.
            updateControls();

            // A service already paused on this list starts the time blinking, just as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Blink status message in case paused
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if (playlist != null && audioService != null) {
                // Get the latest playlist from AudioService
                Playlist activePlaylist = audioService.getPlaylist();

                // An empty service gets this playlist without autoplay. If the service already
                // holds the same playlist, the activity adopts the service's copy, so the current
                // index and state match what is playing, and the adapter shows that copy. A
                // different list in the service is left alone.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Transfer copy
                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // Compare playlists
                    if (playlist.isSameAs(activePlaylist)) {
                        // Same playlist; use the service's copy
                        playlist = activePlaylist;
                        audioService.pendingIndex = 0;
                        audioService.setPlayOnLoad(false);
                        TrackListAdapter adapter
                                = (TrackListAdapter) trackList.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                }

                // A requested autoplay track is started once here and then cleared, so
                // updateAdapter does not start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Set current states
            updateShuffleIcon(getShuffleMode());
            // The icons reflect the stored modes, which take precedence over the service's own.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. bindRequested stays true, so onStop still unbinds,
            // and audioService keeps its last value.
            serviceBound = false;
        }
    };

    // Defines callbacks for cacheService binding, passed to bindService()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to AudioCacheService; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at audio_cache.dat and given Audio427146_cache.dat to
            // merge.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio427146_cache.dat");
            // Reconcile the rows' cache states now that the service is there
            cacheSyncTask = new CacheSyncTask();
            // A new sync task runs on every cache connection to reconcile the row states with the
            // service that just arrived.
            cacheSyncTask.activity = Audio427146.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last value here. onStop sets it to null when it unbinds.
            cacheBound = false;
            cacheController = null;
        }
    };

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.Audio427146_activity_title);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, when no row is fully visible, is stored
            // as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;

            // These are the activity's own preferences, not the shared file used for the modes,
            // and restoreListPosition reads listIndex back from them.
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Updates seekbar, times, title and play buttons from AudioService
     */
    private void updateControls() {
        // The seek bar is looked up again on each call, because onStop sets the field to null. A
        // layout without a seek bar leaves every control unchanged.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The live path runs only while the service holds this playlist. Otherwise the controls
        // are reset to the no-track look below.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The duration becomes the bar's maximum, so positions from the service and from
                // the seekUpdater loop are in the same unit.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is shown or it reads
                // no_track, so an error or status text already shown is kept.
                if (trackTitleView == null || trackTitle == null
                        || trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                // Position -1 shows 0:00 at zero progress. A duration of -1 likewise shows 0:00 as
                // the total time.
                int position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the once-a-second seekUpdater loop while playing. The loop stops by
                // itself once playback ends.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }

            // The listener is replaced on each call. A user drag seeks only while the service
            // still holds this list, but the time label follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The buttons follow the service's playing flag. updatePlayButtons checks the playlist
            // again.
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // Inactive path: bar disabled at zero, play button shown, both times 0:00, title no_track,
        // blinking stopped, and rows redrawn so no row stays marked as playing.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopStatusBlink();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Stops blinking and shows the current time again
     */
    private void stopStatusBlink() {
        // Stopping also forces the time visible, because the blink may have left it invisible.
        // Without the view, the blinker is left running.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets seekbar and current time
     */
    private void resetSeekBar() {
        // Looks up the seek bar if needed, so a Stopped broadcast still resets the bar when onStop
        // has cleared the field.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * @param path Cached file name
     * @return True if the cached file exists
     */
    private boolean cachedFileExists(String path) {
        // True only with a bound cache service and a non-empty name whose path, resolved by the
        // service, exists on disk. An empty name returns false without touching the disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to AudioService, keeping the service's current track
     *
     * @param newPlaylist Loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Passes a newly loaded playlist to the service and keeps the track the service is on.
        // Nothing happens without a service or a playlist.
        if (audioService == null || newPlaylist == null)
            return;

        // A service with no list simply receives the new one below.
        Playlist activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null) {
            Playlist.seedRandom();
            // When the service's list is the same list as the playlist field, the index step is
            // skipped. Otherwise the service must be on a list that isSameAs the new one, or the
            // method returns and the service keeps its own list.
            if (!activePlaylist.isSameList(playlist)) {
                if (!activePlaylist.isSameAs(newPlaylist))
                    return;

                // The service's index is kept when it still points at the item being played. If
                // not, the item is looked up in the new list, first as an item and then by url; -1
                // means no match.
                int trackIndex = activePlaylist.currentIndex();
                if (trackIndex == -1
                    || !AudioItem.areSameTrack(activePlaylist.getTrack(trackIndex),
                    audioService.getCurrentItem())) {
                    // Find the item in the new playlist that matches the current item
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        trackIndex = newPlaylist.indexOf(current);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUrl(current.url);
                    } else {
                        trackIndex = -1;
                    }
                }

                // If the requested track is valid, use it
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrent(trackIndex);
            }
            // The new list takes over the service's player state, so rows and buttons show what is
            // actually playing.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.pendingIndex = 0;
    }

    /**
     * @param index Track index
     */
    private void playTrack(int index) {
        // The current index is set before the checks below, so the row is marked current even if
        // no playback can start.
        if (playlist != null)
            playlist.setCurrent(index);

        // The item comes from the adapter, which wraps the same playlist. An index with no item
        // returns without starting anything.
        final TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;
        if (audioService == null)
            return;

        // The service gets this playlist with autoplay on load turned off. Playback is then
        // started explicitly with the chosen index.
        audioService.setPlaylist(playlist);
        audioService.pendingIndex = 0;
        audioService.setPlayOnLoad(false);
        final Intent intent = new Intent(
                audioService.getPlayAction(),
                null, // Data URI
                this,
                audioService.getClass());
        intent.putExtra("com.welretec.myapp.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // Help ensure service is bound
        if (!serviceBound) {
            // If the service is not bound, the same play intent is used to bind.
            // onServiceConnected then refreshes the controls, and updateControls runs here only
            // when already bound.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update controls
            updateControls();
        }
    }

    /**
     * Fills the track info fields from an item and its stream status
     *
     * @param item   AudioItem
     * @param result Stream status, or the empty result
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastText;
        // Compared by identity with the shared empty result. With real stream status, the title
        // gains the song title after two line separators, for example "Radio" and "Tune" give
        // Radio, a blank line, then Tune.
        if (result != null && result != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            // Builds five lines: online or offline (a streamStatus of 0 means offline), current
            // and unique listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so the dialog shows only the title, stream status
        // and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track info dialog
     *
     * @param item   AudioItem
     * @param result Stream status, or the empty result
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The fetch state is cleared at once, so a save right after this does not restart the
        // fetch.
        trackInfoTask = null;
        pendingTrackItem = null;
        // The UI work is posted to the main-thread handler: close the progress dialog, fill the
        // fields, reset the scroll offset to the top and show dialog 2.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * @param item AudioItem
     */
    private String formatTrackText(AudioItem item) {
        // Builds the listening_to text for one item. The text inside is always wrapped by the
        // string resource, even when it is empty.
        String displayText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Combine metadata
                displayText = item.title;
                // Non-empty metadata is joined in the order album, artist, year. For example,
                // title "T", album "A", no artist and year "Y" give "T (A, Y)", and a title alone
                // gives just "T".
                if (haveAlbum || haveArtist || haveYear) {
                    displayText += " (";
                    if (haveAlbum) {
                        displayText += album;
                        if (haveArtist)
                            displayText += ", " + artist;
                        if (haveYear)
                            displayText += ", " + year;
                    } else if (haveArtist) {
                        displayText += artist;
                        if (haveYear)
                            displayText += ", " + year;
                    } else if (haveYear)
                        displayText += year;
                    displayText += ")";
                }

                // Stream items add their url after a space, so the shared text lets others open
                // the stream.
                if (item.isStream()) {
                    if (displayText.length() > 0)
                        displayText += ' ';

                    displayText += item.url;
                }
            } else if(item.url != null && item.url.length() > 0) {
                // Without a title the url alone is used. An item with neither gives an empty
                // middle part.
                displayText = item.url;
            }
        }

        return getString(R.string.listening_to, displayText);
    }

    /**
     * @param mode    Repeat mode
     * @param message Message to post to toast notification
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service and to this playlist, the icon is updated, and the
        // mode is stored under REPEAT_MODE so getRepeatMode returns it later.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Store value
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast. The menu choices pass null.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * @param mode    Shuffle mode
     * @param message Message to post to toast notification
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // This playlist is reshuffled each time SHUFFLE is chosen, even if it was already in
        // shuffle mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list takes the same mode. It is reshuffled only when this activity has no
        // playlist or the service list does not match it.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.matches(playlist))
                    serviceList.shuffle();
            }
        }

        // Update icon
        updateShuffleIcon(mode);
        // Store value
        SharedPreferences sp = getPrefs();
        // Stored under PLAYLIST_MODE in the shared file that loadShuffleMode reads.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * @param mode Repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF and any other mode show the plain icon in the inactive color. ALL_TRACKS shows the
        // plain icon in the active color, and ONE_TRACK shows the single-track icon in the active
        // color.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS: {
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(colorPrimary);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @param mode Shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                // SHUFFLE only recolors the icon and keeps its current drawable, while the other
                // modes reset the drawable and dim it.
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * @param text Message
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener confirmClick,
                                   DialogInterface.OnCancelListener cancelClick) {
        // Both buttons go to the same listener, which tells them apart by the which argument; a
        // back-press or outside tap goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, confirmClick)
                .setNegativeButton(android.R.string.cancel, confirmClick)
                .setOnCancelListener(cancelClick)
                .create().show();
    }

    private SharedPreferences getPrefs() {
        // A named file rather than the activity's own preferences, so the mode keys live apart
        // from the scroll position saved by saveListState.
        return getSharedPreferences("com.welretec.myapp.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // loadShuffleMode returns the stored name, or SEQUENTIAL by default, whenever the
        // preferences exist, so the fallbacks below run only when getSharedPreferences gives null.
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as for shuffle: stored value or OFF by default, and the playlist or service
        // only when there are no preferences.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sp = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return (sp != null) ? Playlist.ShuffleMode.valueOf(
            sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * @return Repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sp = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return (sp != null) ? Playlist.RepeatMode.valueOf(
            sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Shows the playlist in the track list and starts any pending playback
     */
    private void updateAdapter() {
        if (trackList == null)
            return;

        // The first call creates the adapter, with this activity passed three times for the
        // adapter's three listener roles. Later calls only give it the new playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(
                new TrackListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio427146));
        } else {
            TrackListAdapter adapter
                    = (TrackListAdapter) trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore saved list position
        restoreListPosition();

        // A pending autoplay starts when the service is active, or when it is paused on another
        // list. Either way the request is consumed, so it fires at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                // pendingAutoPlay plays from the first track under the same conditions.
                boolean isPlayingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * @param message Message to show user in toast notification
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so a new message replaces the text on screen instead of
            // queuing behind the last one.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void buildContextMenu(ContextMenu menu, int viewId) {
        // Without a playlist, or for an index the playlist rejects, the menu gets no items at all.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(viewId))
            return;

        // The group id picks the action and the item id carries the track index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm and 4 share.
        AudioItem item = playlist.getTrack(viewId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, viewId, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item appears only on devices that hasPhone accepts. Notification and alarm
        // need only their enable flag.
        if (ringtoneMenuEnabled && hasPhone())
            menu.add(1, viewId, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, viewId, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, viewId, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareContextEnabled)
            menu.add(4, viewId, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index, and -1 goes to the superclass. Groups 11 to 19 are not
        // added by buildContextMenu but are handled here too.
        final int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm first need the write-settings permission,
                    // granted through the system screen, and then storage permission. The group
                    // number is passed on as the request type.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    // Share sends the formatted track text as plain text. It shows a toast for a
                    // missing playlist or a missing item.
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getTrack(index);
                            if (audioItem != null) {
                                String text = formatTrackText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeHelper.getDefaultTitle(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(index);
                        if (audioItem != null) {
                            // Track info records the item, and the prepare step for dialog 3
                            // starts fetching it.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Both play groups start the track at the selected index.
                case 14:
                case 15:
                    playTrack(index);
                    break;
                case 11: {
                    if (playlist != null) {
                        PendingIntent resultPendingIntent = null;
                        AudioItem audioItem = playlist.getTrack(index);

                        // Download and play applies only to cacheable, non-live tracks. A
                        // PendingIntent for the service's play action, with the index, playlist
                        // id, manager prefix and title, is handed to the cache service to fire
                        // when the download completes.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            // Android compares PendingIntents without their extras, so each gets
                            // its own request code from IdGenerator and one request does not reuse
                            // another's extras.
                            int cacheRequestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String rowText = audioItem.title;
                            intent = new Intent(
                                "com.welretec.myapp.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            intent.putExtra("com.welretec.myapp.extra.TRACK_INDEX", index);
                            intent.putExtra("com.welretec.myapp.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.welretec.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra(
                                "com.welretec.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio427146_PlaylistManager.getActionPrefix());
                            if (rowText != null && !rowText.isEmpty())
                                intent.putExtra("com.welretec.myapp.extra.TITLE", rowText);
                            // A nested PendingIntent that reloads the saved playlist file travels
                            // with the play intent.
                            Intent loadIntent = Audio427146_PlaylistManager
                                    .createLoadIntent(this, "Audio427146_playlist.json");
                            PendingIntent broadcastLoadIntent = PendingIntent.getService(this,
                                    IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.welretec.myapp.extra.PLAYLIST_LOAD_INTENT",
                                    broadcastLoadIntent);
                            resultPendingIntent = PendingIntent.getService(this,
                                cacheRequestId, intent, 0);

                            if (resultPendingIntent != null) {
                                // With a bound cache service the download is requested directly.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // that asks for autoplay and carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true,
                                        resultPendingIntent);
                                } else {
                                    // Start service and cache file
                                    intent = new Intent(
                                            "com.welretec.myapp.AudioCache.action.DOWNLOAD", // Action
                                            null, // Data URI
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.welretec.myapp.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.welretec.myapp.extra.AUTOPLAY", true);
                                    intent.putExtra("com.welretec.myapp.extra.AUTOPLAY_INTENT",
                                            resultPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(index);

                        // Download only: the same cacheable, non-live check, but with autoplay off
                        // and no PendingIntent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            if (cacheService == null) {
                                intent = new Intent(
                                    "com.welretec.myapp.AudioCache.action.DOWNLOAD", // Action
                                    null, // Data URI
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.welretec.myapp.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.welretec.myapp.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this list and the index is
                    // available in it. Both reset pendingIndex and turn off autoplay before
                    // sending the action.
                    if (audioService == null || playlist == null)
                        break;

                    boolean showItem = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isAvailable(index);

                    if (showItem) {
                        audioService.pendingIndex = 0;
                        audioService.setPlayOnLoad(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null, // Data URI
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case 17: {
                    if (audioService == null || playlist == null)
                        break;

                    boolean showItem = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isAvailable(index);

                    if (showItem) {
                        audioService.pendingIndex = 0;
                        audioService.setPlayOnLoad(false);

                        intent = new Intent(
                                audioService.getStopAction(),
                                null, // Data URI
                                this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }
                case 18: {
                    if (audioService == null || playlist == null)
                        break;

                    // Restarting seeks the service to 0 when it holds this list, and resets the
                    // saved progress of the track in the cache either way. The rows are redrawn
                    // only if something changed.
                    boolean showItem = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isAvailable(index));
                    boolean cacheChanged = false;

                    if (showItem) {
                        audioService.pendingIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService
                                .setItemProgress(playlist.getTrackUrl(index), 0);
                        }
                        cacheChanged = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getTrackUrl(index), 0);
                            cacheChanged = true;
                        }
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter listAdapter = trackList.getAdapter();
                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }

                    break;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service. Unlike download and
                    // delete, there is no intent used when the service is unbound.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getTrack(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getTrack(index);

                        if (audioItem != null) {
                            // Delete goes to the bound service, or as a DELETE intent that starts
                            // the cache service when it is not bound.
                            if (cacheService == null) {
                                intent = new Intent(
                                    "com.welretec.myapp.AudioCache.action.DELETE", // Action
                                    null, // Data URI
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.welretec.myapp.extra.FROM_URI",
                                    audioItem.url);
                                startService(intent);
                            } else  {
                                cacheService.deleteCachedFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass. Every known group returns true, even when
                // its checks let nothing happen.
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    /**
     * @param viewId Position of item in track list
     */
    @Override
    public void onTrackSelected(int viewId) {
        // A negative position, which the adapter can pass for a row without a position, is
        // ignored.
        if (viewId < 0)
            return;

        // Play track
        playTrack(viewId);
    }

    /**
     * @param maxCacheAge Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(final long maxCacheAge) {
        // Asks the manager to load the saved playlist file if it is no older than maxCacheAge. The
        // result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent(
                "com.welretec.myapp.Audio427146.PlaylistManager.action.LOAD",
                null, // Data URI
                this,
                Audio427146_PlaylistManager.class);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.FILENAME",
                "Audio427146_playlist.json");
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAge);
        startService(playlistIntent);
    }

    /**
     * Saves the current playlist through the playlist manager
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "com.welretec.myapp.Audio427146.PlaylistManager.action.SAVE",
                null, // Data URI
                this,
                Audio427146_PlaylistManager.class);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.FILENAME",
                "Audio427146_playlist.json");
        // The playlist goes to the manager through setLoadedPlaylist rather than in the intent,
        // and the intent carries only the file name.
        Audio427146_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Shows play or pause button
     *
     * @param isPlaying True to show the pause button while this playlist plays
     */
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing and holds this list. For
        // example, while another list plays, this screen shows play.
        final boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return True if service is currently playing this playlist
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        // False without a service or a playlist. Otherwise it is the result of isSameAs against
        // the service's list, so a service holding no list gives whatever isSameAs returns for
        // null.
        if (audioService == null)
            return result;
        if (playlist == null)
            return result;

        if (playlist.isSameAs(audioService.getPlaylist()))
            result = true;

        return result;
    }

    /**
     * @return True if current URL doesn't match last bad request
     */
    private boolean isNewHtml(String url) {
        // A null url is never treated as new, and a url equal to lastBadHtml is not new either.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * @param requestType Ringtone request type
     * @param item        Track index
     */
    private void requestStoragePermission(int requestType, int item) {
        // The request is recorded first so the permission callbacks can finish it. If storage
        // permission is already granted, the tone is set at once and the record cleared.
        pendingRequestCode = requestType;
        pendingRequestArg = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android advises a rationale, the user confirms first. OK requests the
                // permission with pendingRequestCode as the request code, so
                // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio427146.this,
                                                new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // Request permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission granted
            switch (requestType) {
                // 1, 2 and 3 map to the ringtone, notification and alarm types. Any other value
                // does nothing.
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * @param requestType Ringtone request type
     * @param item        Track index
     */
    private void requestSettingsPermission(int requestType, int item) {
        pendingRequestCode = requestType;
        pendingRequestArg = item;

        // After the user confirms, the system write-settings screen opens for this package with
        // request code 50, and onActivityResult continues from there.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welretec.myapp"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int request, int resultCode, Intent data) {
        switch (request) {
            case 50:
                // The permission is checked again on return, since the result code from the
                // settings screen does not say whether it was granted. If granted, the storage
                // step runs with the stored request.
                if (canWriteSettings()) {
                    // System settings permission granted
                    if (pendingRequestCode != -1
                            && pendingRequestArg != -1) {
                        // Ask for storage permission
                        requestStoragePermission(
                                pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    // Without the permission the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(request, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types from requestStoragePermission. On a grant,
        // pendingRequestArg is used as the track index.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; try again
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; try again
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; try again
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including denials and codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * @return True if we can write system settings
     */
    private boolean canWriteSettings() {
        // Before Android M no runtime check exists for writing settings, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * @return True if the device has a phone, or if the telephony service is unavailable
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return True if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param index Item index
     * @param type  Ringtone type
     */
    private void setAsRingtone(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid index, track not live, and for
        // a ringtone a phone. Each failed check shows its own toast, and if all pass
        // SetRingtoneService gets the item, folder and type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getTrack(index);

                if (item != null) {
                    if (!item.kind.isLive()) {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start service and cache file
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The playlist folder is sent with the item so the service can resolve
                            // asset paths in the same way onPrepareDialog does.
                            intent.putExtra("com.welretec.myapp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welretec.myapp.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.welretec.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type Type
     * @return Type name
     */
    private String getTypeName(int type) {
        int stringId;

        // Only the three ringtone types are accepted. Anything else throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Expand playlist
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.welretec.myapp.Audio427146.PlaylistManager.action.EXPAND",
                null, // Data URI
                getApplicationContext(),
                Audio427146_PlaylistManager.class);
        // A playlist with the same name, modes and id as the one built in onCreate, but with no
        // resource arrays, is handed to the manager through setLoadedPlaylist. The track resources
        // are sent in the intent.
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.name = "Audio427146/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio427146_PlaylistManager.setLoadedPlaylist(expander.build());
        // Save and request resource list
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio427146_track_files);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio427146_track_titles);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio427146_track_descriptions);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio427146_track_types);
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.FILENAME",
                "Audio427146_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch does
        // not save.
        playlistIntent.putExtra("com.welretec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showProgressIndicator();
    }

    /**
     * Restore list position on startup/display
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Defaults to the top when nothing was saved. A stored index past the end of a shorter
            // list is passed as it is to scrollToPosition.
            int position = sp.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * @param backgroundColor Music controls background color, or -1 to keep it
     * @param foregroundColor Foreground color, or -1 for the theme's contrast color
     */
    @Override
    protected final void applyControlColors(int backgroundColor, int foregroundColor) {
        // -1 means keep the current background. Because it is the sentinel, the int -1, which has
        // all bits set, can never be applied as a background color here.
        if (backgroundColor != -1) {
            // Set music controls
            controlsColor = backgroundColor;
            LinearLayout controls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        // The foreground is always reapplied, and -1 again means take it from the theme.
        applyThemeColors(foregroundColor);
    }

    /**
     * @param foregroundColor Foreground color, or -1 for the theme's contrast color
     */
    private void applyThemeColors(int foregroundColor) {
        // With -1, the active color becomes the contrast color of the toolbar theme's base. If the
        // theme attribute is not set it keeps its previous value.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.themeBase(this, toolbarTheme));
            }
        } else
            activeColor = foregroundColor;
        inactiveColor = activeColor;

        // Set to contrast color
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // The inactive color is derived from the active one when the toolbar theme resolves.
        // Otherwise it stays equal to the active color.
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.inactiveContrastColor(
                    ThemeUtils.themeBase(this, toolbarTheme), activeColor);
        }

        // Adjust play button
        ImageView buttonView;
        // Buttons, titles and times take the active color. The shuffle and repeat indicators start
        // in the inactive color until their icon methods recolor them.
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust pause button
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust title text
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        // Adjust current time text
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        // Adjust previous button
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust next button
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust shuffle indicator
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust repeat indicator
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Adjust total time text
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * @param text Track title text
     */
    private void setTrackTitle(String text) {
        // trackTitle is stored even when the view is missing, so onSaveInstanceState keeps the
        // text and the receivers can compare against it.
        trackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * @param text Current time text
     */
    private void setCurrentTime(String text) {
        // Looked up once and cached. onStop does not clear this view, unlike the title view and
        // the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * @param text Total time text
     */
    private void setTotalTime(String text) {
        // Looked up once and cached like the current-time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
}
