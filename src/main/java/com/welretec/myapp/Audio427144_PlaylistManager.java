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

/**
 * An {@link IntentService} subclass for managing playlists.
 * Use {@link #createLoadIntent(android.content.Context, String)} to load a playlist.
 * Use {@link #getStatus(android.content.ContextWrapper)} to check the status of
 * the background service.
 */
public class Audio427144_PlaylistManager extends IntentService
{
	// Actions

	/**
	 * Used to trigger playlist loading when calling
	 * {@link #startService(android.content.Intent)}.
	 * Use {@link #createLoadIntent(android.content.Context, String)} to
	 * create an intent with this action and the proper extras.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * getActionPrefix is a static method, not a field, so these static initializers get the prefix
	 * whatever the declaration order.
	 */
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Parameters

	private static final String EXTRA_FILENAME = "com.welretec.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.welretec.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.welretec.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.welretec.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welretec.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welretec.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welretec.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast types

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Broadcast Extras

	public static final String EXTRA_STATUS = "com.welretec.myapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.welretec.myapp.PlaylistManager.extra.PLAYLIST_ID";

	// Current playlist

	private static Playlist currentPlaylist;
	
	// Background processes

	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set, cancelled stays true for this service instance, so any later load or expand it
	 * handles reports cancellation.
	 */
	private volatile boolean cancelled;

	// App state

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	public Audio427144_PlaylistManager()
	{
		super("Audio427144_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * when passed to {@link #startService(android.content.Intent)}.
	 *
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio427144_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts a stored playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws; a cancelled
	 * load leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		store = new Playlist.PlaylistStore();
		if (store != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				store.open(this, filename);
				if (store.isCancelled())
				{
					// Loading was cancelled; there is no playlist to accept.
				}
				else if (store.hasFailed())
				{
					// Loading failed; there is no playlist to accept.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Check its date.
					long age = now - store.timestamp;
					boolean forceLoad = false;
					// E.g. with a 24 hour limit (86,400,000 ms) a file saved 25 hours ago is
					// stale, and a timestamp in the future (negative age) is also rejected.
					if (maxAgeMilliSecs > 0)
					{
						// If we have a positive maximum age, accept this if it's within that age.
						if (age >= 0 && age <= maxAgeMilliSecs) forceLoad = true;
					}
					else
					{
						// If we have a zero maximum age, we'll take it no matter what its age (whether in-date or out-of-date)
						forceLoad = true;
					}
					if (!forceLoad)
					{
						// Too old - don't use this one.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Accept this playlist
						playlist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Load the playlist status and return it

		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.welretec.myapp.Audio427144.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String state = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name matches no constant, so renaming a
				// PlaylistStatus constant breaks statuses already stored.
				status = PlaylistStatus.valueOf(state);
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return "com.welretec.myapp.Audio427144.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the save and reports ERROR_SAVING.
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistStore(playlist);
			if (store == null)
			{
				return;
			}
			try
			{
				store.write(this, filename);

				// Success!

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously; this runs on the worker thread for intents.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences("com.welretec.myapp.Audio427144.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the current status, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to finish; only pending or running loads are cancelled
		// here.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isPending() || store.isRunning()))
			{
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than 24 hours is rejected.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename != null && !"".equals(filename))
				{

					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after the load returns, so a cancelled load sends an
					// error rather than a result.
					if (!cancelled && (store == null || !store.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{

							// Inform receivers of the playlist

							Intent broadcastIntent = null;

							if (playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the playlist as the current playlist
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							return;
						}

						// Inform receivers that we couldn't load it
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
						return;

					}

					// We were cancelled

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Bad filename

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;

					// Each resource id defaults to 0, which getStringArray rejects with
					// NotFoundException, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still reads the flag; savePlaylist then rejects the null
					// name.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = oldPlaylist.description;
								expander.version = oldPlaylist.version;
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist, with the added tracks.
						AudioService.onPlaylistExpanded(playlist);

						// Inform receivers of the new playlist

						Intent broadcastIntent = null;

						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist as the current playlist
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The expanded broadcast goes out before the save, so receivers see the
						// new playlist even if saving fails.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}

						return;
					}

					// Expansion failed

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			// Cancelling is handled in onStartCommand.

			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches the load or
	 * expand already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check if we're being cancelled, and if so, cancel the
		// background processes and stop this service.

		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}

		// Process the intent;
		// this is done on a queue basis (one at a time).
		return super.onStartCommand(intent, flags, startId);
	}
}
