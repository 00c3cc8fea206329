/*
 * Loads, expands and saves a playlist on the service's worker thread, choosing the work by the
 * action string of each queued intent and reporting each outcome as a local broadcast. LOAD reads
 * a stored playlist through loadPlaylist. EXPAND builds a new playlist from the static
 * loadedPlaylist plus four string-array resources. SAVE writes loadedPlaylist through
 * savePlaylist. Every step records a PlaylistStatus in a field and in SharedPreferences, so other
 * components can poll progress through readStatus and its helpers. A CANCEL intent is handled in
 * onStartCommand before it is queued, by flagging and cancelling whichever store or expander is
 * current.
 */
package com.welretec.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio427146_PlaylistManager extends IntentService {

    public Audio427146_PlaylistManager() {
        super("Audio427146_PlaylistManager");
    }

    /**
     * The max age is set to 0, and loadPlaylist checks staleness only when the max age is above 0,
     * so loads started from here never end as STALE. A LOAD intent without this extra instead
     * falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio427146_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_PREFIX = "com.welretec.myapp.Audio427146.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras use a prefix without the "Audio427146" part
    private static final String EXTRA_PREFIX = "com.welretec.myapp.PlaylistManager.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status is persisted under this preferences file so that the static helpers can read it
     * with only a ContextWrapper, without a service instance.
     */
    private static final String PREFS_NAME = "com.welretec.myapp.Audio427146.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final int MILLISECS_PER_HOUR = 60 * 60 * 1000;

    /**
     * 3,600,000 × 24 = 86,400,000, which still fits in an int. It widens to long when used as the
     * default max age.
     */
    private static final int MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. It is only ever assigned true, so once set it applies to every later LOAD
     * and EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value given to setStatus. broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Points at the current expansion so that onStartCommand and onDestroy can cancel it from
     * another thread. Each EXPAND replaces it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Points at the store of the current load or save, so that a cancel can mark it. Each
     * loadPlaylist and savePlaylist call replaces it.
     */
    private volatile Playlist.PlaylistStore store;

    /**
     * Shared across intents and with outside callers. A successful load or expansion replaces it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    /**
     * Returns null unless the store opens without being cancelled or failing and its timestamp is
     * within maxAgeMillis. Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms
     * old, the age exceeds the limit, so the status becomes STALE and null is returned. If the
     * store is cancelled without failing, the status stays as the caller left it, and the caller
     * detects the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // The store is assigned to the field before open, so a CANCEL arriving during open can
        // mark it cancelled.
        store = new Playlist.PlaylistStore();

        if (store != null) {

            try {

                // The time is taken before open, so time spent opening does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                store.open(this, filename);

                if (! store.isCancelled() && ! store.hasFailed()) {

                    long age = now - store.timestamp;

                    // A negative age means the timestamp lies in the future, and that is also
                    // treated as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = store.read(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException catch or the second one would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever saved. A stored name that matches no enum constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {

            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends in ERROR_SAVING. A null filename is left
     * out of the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || (filename == null || "".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            // Setting SAVING before the store exists makes onDestroy leave this store alone, so a
            // write in progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);

            store = new Playlist.PlaylistStore(playlist);

            if (store != null) {

                try {

                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The status is kept in memory and on disk. Each broadcastError call reads status, so it must
     * come after this.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // commit writes synchronously, so a receiver that calls readStatus after the following
        // broadcast sees this value.
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion both return true.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A null filename or playlist id is left out, so receivers get null from getStringExtra for
     * it.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast method relies on this field. onCreate runs before any intent is handled,
        // so it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While SAVING, the store is not cancelled, so a running write can complete. The state is
        // set directly rather than through a method.
        if (status != PlaylistStatus.SAVING && store != null) {

            if (store.isPending() || store.isRunning()) {

                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running work at once instead of waiting behind it. The CANCEL intent is still passed to
        // super and queued, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;

            if (expander != null) expander.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is recorded first, so isLoading returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load and overrides a playlist that was
                    // read. An expander left from an earlier, cancelled EXPAND also counts here.
                    if (cancelled || ((store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        // Null covers STALE, NOT_FOUND and ERROR_LOADING, also for a store that
                        // failed without throwing. EXTRA_STATUS tells receivers which case it was.
                        if (playlist == null) {

                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(resultIntent);

                        } else {

                            if (playlist != null) {

                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is replaced before the broadcast, so a receiver
                                // calling getLoadedPlaylist gets the new playlist.
                                loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(resultIntent);
                            }
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    final String playlistId = playlist.id;

                    // A missing extra leaves 0, which is never a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false.
                    // savePlaylist then rejects it and broadcasts an error.
                    boolean saveAfterExpanding = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before the expansion started ends it here, with no
                    // expander built.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {

                        final Resources resources = getResources();

                        if (resources != null) {

                            // The expander is stored in the field before addTracks runs, so a
                            // cancel can reach it mid-build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.language = playlist.language;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any result that was built.
                    if ((expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (expandedPlaylist == null) {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);

                        } else {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before loadedPlaylist is replaced and
                            // before the broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcaster.sendBroadcast(resultIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and a SAVED or
                            // ERROR broadcast follows.
                            if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded, loadedPlaylist is null and savePlaylist ends with
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand
            }
        }
    }
}
