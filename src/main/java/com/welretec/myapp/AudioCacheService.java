/*
 * Keeps one in-memory map of cached audio items, tied to a named cache file, and coordinates the
 * loader, saver, downloader and updater services by starting them with intents and listening for
 * their local broadcasts. download() starts a FileDownloader job, raises a foreground count and
 * records the URI as pending. The downloader's results update item states and the progress
 * notification, and lower the count. When the count reaches zero, the map is saved if it changed
 * and the service leaves the foreground. Loads and saves are kept one per name by savingFileName
 * and loadingFileName, and maps reach other code through a static registry keyed by file name.
 * Each outcome is re-sent to in-process listeners as an AudioCache broadcast.
 */
package com.welretec.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Static, so it is shared by every instance and outlives onDestroy. It stays null until the
     * first registerMap call. A ConcurrentHashMap accepts no null keys or values, which is why
     * registerMap removes the entry for a null map and ignores empty names.
     */
    @Nullable
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Number of started downloads still in flight. startForegroundNotification raises it, and
     * finished, cancelled or failed downloads of the current file or of pending URIs lower it.
     * Each time it is lowered it is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. It is reset to null each time it empties, so every reader
     * checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to each map that becomes current. It turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast carrying a localized message.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean deleteResult)
        {
            if (deleteResult)
            {
                broadcastDeleted(fromUri, path);
            } else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This initializer runs before onCreate and before statusListener further down is assigned, so
     * the map starts with no status listener until onCreate attaches one.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    /**
     * An empty name means no file has been chosen yet. setCurrentFile then keeps the items
     * gathered so far instead of saving them under a name.
     */
    private String currentFileName = "";
    /**
     * Stamped by status changes and completed loads. Compared with lastSaveTime to decide whether
     * a save is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED, so after a cancelled or failed save the map still
     * counts as changed and the next saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Name of the save in progress, or empty. startSave refuses a second save under the same name,
     * and saver results for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty. loadFile refuses to start the same load twice until
     * a loader result clears this.
     */
    private String loadingFileName;
    /**
     * After each saver outcome, a non-empty value here is loaded and then cleared. loadFile and
     * the LOADED handler clear it once that name is loaded.
     */
    private String pendingFileName = "";
    /**
     * When not null, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheController.CacheStatusListener listener;
    /**
     * Assigned in onCreate, and every broadcast method sends through it, so those methods may only
     * run after onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The same value is passed to each AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises the count by one. Reusing the notification id means repeated calls keep a
     * single foreground notification and only replace its content.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores null or empty names. A null map removes the entry, and any other map replaces
     * whatever was stored under that name. The registry is created on first use.
     */
    public static void registerMap(String fileName, @Nullable AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(fileName, map);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name.
     */
    @Nullable
    public static AudioCacheMap getMap(String fileName)
    {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
        {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Handles outcomes from AudioCacheSaver. Only a result whose FILENAME equals savingFileName is
     * acted on. Each accepted outcome clears savingFileName so the name can be saved again, then
     * runs any load held in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.welretec.myapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // Recording the time here, and only for SAVED, makes isChangedSinceSave false
                    // until the next change stamps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // a load requested while saving runs now
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.welretec.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime untouched, so the map still counts as
                // changed.
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.welretec.myapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // The error broadcast carries no file name. savingFileName is still cleared so a
                // later save is not blocked.
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    broadcastError();
                    savingFileName = "";

                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved; that
     * request is dropped, not queued. The map is registered under the name before the saver is
     * started with only the name. Because the saver is started as a foreground service, Android 8
     * and later require it to call startForeground soon after it starts.
     */
    private void startSave(String fileName, @NonNull AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(savingFileName)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name in the service's
     * private preferences. It is false for empty names and for names never flagged.
     */
    private static boolean isNotFound(Context context, String fileName)
    {
        boolean result = false;
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Handles outcomes from AudioCacheLoader. MERGE_AND_DELETE marks a load started by
     * mergeAndDelete. Those loads never set loadingFileName, so their branches leave it alone and
     * mostly report nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.welretec.myapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                final boolean deleteMerged = intent.getBooleanExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", false);
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (deleteMerged)
                    {
                        // finishMerge returns false when the name is the current file or no map is
                        // registered for it, and then no LOADED broadcast is sent.
                        if (finishMerge(fileName))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // The load only takes effect if its file is still current. If
                        // setCurrentFile moved on meanwhile, the result is dropped.
                        if (fileName.equals(currentFileName))
                        {
                            // With carryItemsOver true, switchToFile takes the map now registered
                            // for the name and merges in the items of the current map when the two
                            // differ. Those are items gathered while the load ran.
                            switchToFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName))
                        {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.welretec.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.welretec.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                final boolean deleteMerged = intent.getBooleanExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", false);
                // A missing merge source is flagged so mergeAndDelete will not ask for it again.
                // No error is broadcast for it.
                if (deleteMerged)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.welretec.myapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
                final boolean deleteMerged = intent.getBooleanExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported. A loadingFileName match clears the
                // marker and reports a generic error.
                if (!deleteMerged)
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // remembers cache files that could not be found so they are not merged again
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so isNotFound sees the flag right away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFileName is set before the loader starts, so repeat requests for the same name are
     * ignored until a loader result clears it. A request for a different name replaces the marker,
     * and results for the earlier name are then ignored.
     */
    final void loadFile(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName)))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Handles downloader events. An event is applied to the current map when it was started for
     * the current file, or when the current map already holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.welretec.myapp.extra.AUDIO_CACHE_FILENAME");
            // download() tags each job with the currentFileName it had when the job started, so a
            // job started before a file switch no longer counts as current. Example: started under
            // "a", current is now "b", so this is false.
            boolean isForCurrentFile = (audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName));


            // A download seen starting is also recorded as pending, even one this instance did not
            // start. Its later end then lowers the count as well.
            if ("com.welretec.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isForCurrentFile) || (currentMap.contains(fromUri))))
                {
                    final String toPath = intent.getStringExtra("com.welretec.myapp.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Both the current map and the updater can be told of the same download. When the URI
            // is in the current map but the job was tagged with another file, the block below and
            // the hand-off further down both run.
            if ("com.welretec.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((isForCurrentFile) || (currentMap.contains(fromUri)))
                    {
                        final String toPath = intent.getStringExtra("com.welretec.myapp.extra.TO_PATH");

                        // Sets both the downloaded flag and the state. Either one alone would
                        // leave isDownloaded and the reported state out of step.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        final boolean autoPlay = intent.getBooleanExtra("com.welretec.myapp.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // The autoplay PendingIntent is fired once the file exists. A
                            // cancelled PendingIntent is ignored and the download still counts as
                            // done.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.welretec.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }

                        // Decided before the URI is removed below, because isPending reads the
                        // same set and would return false afterwards.
                        boolean decrementCount = (isForCurrentFile) || (isPending(fromUri));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only the last counted download ends the foreground state. The save is
                        // started before stopForeground(true) removes the progress notification.
                        if (decrementCount)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, so let the updater record it there
                    if (!isForCurrentFile)
                    {
                        // The job belongs to a cache file that is not current, so
                        // AudioCacheUpdater is asked to mark the item downloaded in that file.
                        // This needs a file name, a URI and a path.
                        final String toPath = intent.getStringExtra("com.welretec.myapp.extra.TO_PATH");
                        if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0))
                        {
                            Intent downloadIntent = new Intent("com.welretec.myapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, and then KEY and PATH are added in the
                                // names the updater reads.
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra("com.welretec.myapp.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            downloadIntent.putExtra("com.welretec.myapp.extra.KEY", fromUri);
                            downloadIntent.putExtra("com.welretec.myapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            else if ("com.welretec.myapp.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress updates only the notification text and bar. The item state is not
                // changed.
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isForCurrentFile) || (currentMap.contains(fromUri))))
                {
                    // Both longs are cast to int for setProgress. A missing extra defaults to 0.
                    final long progress = intent.getLongExtra("com.welretec.myapp.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.welretec.myapp.extra.TOTAL_BYTES", 0);
                    String msg = "";
                    String toPath = intent.getStringExtra("com.welretec.myapp.extra.TO_PATH");
                    if (toPath != null)
                    {
                        // Only the last path segment is shown. Example: "/cache/a1.mp3" gives
                        // "a1.mp3".
                        msg = getFileName(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(msg)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the foreground notification's id replaces that notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.welretec.myapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isForCurrentFile) || (currentMap.contains(fromUri))))
                {
                    // The item's state always becomes CANCELLED, but the count is lowered only for
                    // current-file or pending downloads.
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean decrementCount = (isForCurrentFile) || (isPending(fromUri));
                    if (decrementCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welretec.myapp.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isForCurrentFile) || (currentMap.contains(fromUri))))
                {
                    // The item's state always becomes ERROR, and one error broadcast is sent. The
                    // count is lowered under the same rule as for cancellations.
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    final String errorMsg = intent.getStringExtra("com.welretec.myapp.extra.ERROR_MESSAGE");
                    // A message from the downloader is sent as ERROR_MESSAGE, with the item's URI in
                    // FILE. Without one, a generic error with an empty FILE is sent.
                    if ((errorMsg != null) && (errorMsg.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.welretec.myapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.welretec.myapp.extra.ERROR_MESSAGE", errorMsg);
                        errorIntent.putExtra("com.welretec.myapp.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    boolean decrementCount = (isForCurrentFile) || (isPending(fromUri));
                    if (decrementCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName. When no file has been set the name is empty and
     * startSave does nothing.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater for downloads handed off to another cache file. KEY
     * carries the download's URI and PATH its local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.welretec.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    final String toPath = intent.getStringExtra("com.welretec.myapp.extra.PATH");

                    final boolean autoPlay = intent.getBooleanExtra("com.welretec.myapp.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.welretec.myapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }

                    // A pending URI was counted when it started, so it is removed, counted down
                    // and reported once. The return skips the second broadcast below. Example:
                    // count 1 and pending ends with count 0, a save if changed, and no foreground.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    // A URI that was never pending is still reported as downloaded, but the count
                    // is left alone.
                    broadcastDownloaded(fromUri, toPath);
                }
            }
            else if ("com.welretec.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Cancelled or failed updates are not broadcast. They only release the pending
                    // entry and its count.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.welretec.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.welretec.myapp.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent in place of a download when the item's file already exists, so listeners get TO_PATH
     * without a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.welretec.myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by setCurrentFile before leaving a named file. It registers the map under the old name
     * and then starts its save.
     */
    private void saveCurrent()
    {
        registerMap(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * A strict comparison, so a change stamped in the same millisecond as the last save counts as
     * already saved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. setContentText and setProgress change this shared builder, so a value
     * set for one notification stays until it is overwritten. Its "audio_cache" channel is the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Cuts at the last '/', or at the last backslash only when there is no '/'. Examples:
     * "C:\x\b.mp3" gives "b.mp3", a path with no separator is kept whole, and null gives "".
     */
    private static String getFileName(String path)
    {
        String result = (path == null) ? "" : path;
        if (result != null)
        {
            int idx = result.lastIndexOf('/');
            if (idx < 0)
            {
                idx = result.lastIndexOf('\\');
            }
            if (idx >= 0)
            {
                result = result.substring(idx + 1);
            }
        }
        return result;
    }

    /**
     * Always saves currentMap, even when fileName names a different file, so SAVE_CACHE with an
     * explicit name writes the current map under that name.
     */
    private void saveCache(String fileName)
    {
        startSave(fileName, currentMap);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new ServiceBinder built around this service as its
        // AudioCacheController.
        return new ServiceBinder<AudioCacheController>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four
     * receivers. Each receiver is created and registered only if it is not already present.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8. On those versions the channel has to be
        // created before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
        {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Attached here, not where currentMap is declared, because statusListener is declared
        // later in the class and is still null when that field initializer runs.
        currentMap.statusListener = statusListener;


        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welretec.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.welretec.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.welretec.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.welretec.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.welretec.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welretec.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.welretec.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.welretec.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A save or load marker left from an earlier life of the service must not block
                // new requests, so both are reset when their receiver is registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welretec.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.welretec.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.welretec.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.welretec.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welretec.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.welretec.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.welretec.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // to this still-running service.
        return true;
    }

    /**
     * The receivers are unregistered first so no more results arrive. The save is started while
     * currentMap still exists, and only then are the listeners detached and the map dropped. After
     * this, the getters return their defaults.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The dispatch below has no branch for a missing action.
        final String action = intent.getAction();

        if (action.equals("com.welretec.myapp.AudioCache.action.START"))
        {
            // nothing to do, the service only has to be running
        }
        else if (action.equals("com.welretec.myapp.AudioCache.action.SAVE_CACHE"))
        {
            // Without an explicit name, the current file's name is used.
            String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save. Otherwise it always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.welretec.myapp.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (isChangedSinceSave()))
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.welretec.myapp.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
            if ((fileName == null) || (fileName.length() == 0))
            {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                {
                    fileName = currentFileName;
                }
            }

            // loadFile ignores an empty name, so with no name given and no current file nothing is
            // loaded.
            loadFile(fileName);
        }
        else if (action.equals("com.welretec.myapp.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.welretec.myapp.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welretec.myapp.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.welretec.myapp.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welretec.myapp.extra.AUTOPLAY_INTENT");
            // The boolean result of download is discarded here, so a caller using intents cannot
            // tell whether a job started.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.welretec.myapp.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.welretec.myapp.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Nullable
    public final CacheItem getCacheItem(String fromUri)
    {
        if (currentMap != null)
        {
            return currentMap.getItem(fromUri);
        }
        // Returns CacheItem.empty() rather than null once onDestroy has dropped the map.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        if (currentMap != null)
        {
            return currentMap.contains(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String fromUri)
    {
        if (currentMap != null)
        {
            return currentMap.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    @Nullable
    public final String getFilePath(String fromUri)
    {
        if (currentMap != null)
        {
            return currentMap.getFilePath(fromUri);
        }
        // Returns "" once onDestroy has dropped the map.
        return "";
    }

    @Override
    @NonNull
    public final String getTempPath(String fromUri)
    {
        if (currentMap != null)
        {
            return currentMap.getTempPath(fromUri);
        }
        return "";
    }

    @Override
    @NonNull
    public final String getCacheDirectory()
    {
        if (currentMap != null)
        {
            return currentMap.getCacheDirectory();
        }
        return "";
    }

    /**
     * Every change the current map reports stamps lastChangeTime, and that stamp is what makes
     * saveIfChanged write the map later.
     */
    private final AudioCacheController.CacheStatusListener statusListener = new AudioCacheController.CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(fromUri, newStatus);
            if (listener != null)
            {
                listener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * The item setters only forward to the current map and do nothing after onDestroy.
     */
    public final void setItemProgress(String fromUri, int progress)
    {
        if (currentMap != null)
        {
            currentMap.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndState(String fromUri, int progress, CacheItem.CacheState state)
    {
        if (currentMap != null)
        {
            currentMap.setProgressAndState(fromUri, progress, state);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state)
    {
        if (currentMap != null)
        {
            currentMap.setState(fromUri, state);
        }
    }

    public final void setItemFlag(String fromUri, boolean downloadedState)
    {
        if (currentMap != null)
        {
            currentMap.setDownloaded(fromUri, downloadedState);
        }
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.welretec.myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The download broadcasts put the URI in FROM_URI and the local path in TO_PATH, the same pair
     * of extras that broadcastAlreadyInCache and broadcastDeleted use.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.welretec.myapp.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The load, save and cancel broadcasts carry only the cache file name, in FILENAME.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // takes over a loaded cache file into the current one and deletes the file
    private boolean finishMerge(String fileName)
    {
        boolean result = false;
        // Merging a file into itself is refused, because its deletion would remove the current
        // file.
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFileName)))
        {
            final AudioCacheMap map = getMap(fileName);
            if (map != null)
            {
                // The loaded map becomes the current map. The old current map's items are merged
                // into it, and it is re-registered under the current file's name, not the merged
                // file's.
                map.mapListener = mapListener;
                map.statusListener = statusListener;
                if ((map != currentMap) && (currentMap != null))
                {
                    map.mergeFrom(currentMap);
                }
                currentMap = map;
                registerMap(currentFileName, currentMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    // The deletion result is not checked. The merge counts as done whether or not
                    // the file could be removed.
                    new FileDeleter(new FileDeleter.FileDeleteCallback()
                    {
                        @Override
                        public final void onResult(boolean deleteResult)
                        {
                        }
                    }).execute(path);
                }
                // Flagged even when deleted, so a later mergeAndDelete for the same name is
                // skipped.
                markNotFound(this, fileName);
                if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
                {
                    cacheMaps.remove(fileName);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * A name equal to the current one does nothing. The first file ever set keeps the items
     * gathered so far. Any later file first saves the current map under its old name and then
     * switches without carrying items over. After onDestroy the map is null, so it switches
     * without saving.
     */
    public final void setCurrentFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentMap != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    switchToFile(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * With no map registered for fileName, an empty map (or the current one, when carrying items
     * over) is registered and a load is started. The LOADED broadcast then calls this again with
     * carryItemsOver true.
     */
    private void switchToFile(String fileName, boolean carryItemsOver)
    {
        AudioCacheMap map = getMap(fileName);
        if (map == null)
        {
            // Items collected before any file was set stay in the map that the file takes.
            if ((!carryItemsOver) || (currentMap == null))
            {
                currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            }
            currentMap.statusListener = statusListener;
            registerMap(fileName, currentMap);
            loadFile(fileName);
        }
        else
        {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // Only when carrying items over is the previous map merged into the registered one.
            // Otherwise the registered map replaces it as is.
            if ((carryItemsOver) && (currentMap != null))
            {
                if (map != currentMap)
                {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
        }
        // currentFileName is set last, but in both branches before this method returns, so any
        // LOADED result for the name already finds it current.
        currentFileName = fileName;
    }

    /**
     * ArraySet holds each URI once, so recording the same download twice leaves a single entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(@Nullable String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download that keeps an existing cached file and has no autoplay.
     */
    public final boolean downloadFile(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Skipped for the current file and for names flagged not found. The load carries
     * MERGE_AND_DELETE, so the loader receiver finishes it with finishMerge.
     */
    public final void mergeAndDelete(String fileName)
    {
        if ((fileName.length() > 0) && (!isNotFound(this, fileName)) && (!fileName.equals(currentFileName)))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
            intent.putExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a download
     * was started. It returns false with no map, with an empty URI, or when NetworkUtils reports
     * no network.
     */
    public final boolean download(String fromUri, boolean overwriteCurrent, boolean autoPlay, @Nullable PendingIntent autoplayIntent)
    {
        // A repeat request for a pending URI returns at once, so its autoplay intent is not
        // attached to the running job.
        if (isPending(fromUri))
        {
            return true;
        }

        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // The downloaded flag alone is not enough. If the recorded file is missing, the code
            // falls through and downloads it again.
            if ((!overwriteCurrent) && (currentMap.isDownloaded(fromUri)))
            {
                String path = currentMap.getFilePath(fromUri);
                if (new File(path).exists())
                {
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable())
            {
                currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, and that result is
                // ignored.
                new File(currentMap.getCacheDirectory()).mkdirs();
                String filePath = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
                intent.putExtra("com.welretec.myapp.extra.TO_PATH", currentMap.getFilePath(fromUri));
                intent.putExtra("com.welretec.myapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.welretec.myapp.extra.AUTOPLAY", autoPlay);
                // The receiver compares this tag with currentFileName to decide whether the job
                // still belongs to the current file.
                intent.putExtra("com.welretec.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.welretec.myapp.extra.TIMESTAMP", timestamp);
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.welretec.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent false here, whatever overwriteCurrent is.
                // overwriteCurrent only decides whether the cached-file check above is skipped.
                intent.putExtra("com.welretec.myapp.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.welretec.myapp.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                // The count is raised only for a download that is started. Its DOWNLOADED,
                // CANCELLED or ERROR lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Recorded as pending so a second request for the same URI returns early at the
                // top of this method.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a map, a non-empty URI, NetworkUtils reporting a network and the item flagged as
     * downloaded. When these hold it returns true, even if the stored path is empty and nothing is
     * done.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0) && (NetworkUtils.isAvailable()) && (currentMap.isDownloaded(fromUri)))
        {
            final String path = currentMap.getFilePath(fromUri);
            // The callback may come after onDestroy has let go of currentMap.
            final AudioCacheMap map = currentMap;
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    new FileDeleter(new FileDeleter.FileDeleteCallback()
                    {
                        @Override
                        public final void onResult(boolean deleteResult)
                        {
                            if (deleteResult)
                            {
                                // Updates the map captured above, so the item is reset even if
                                // currentMap has since been replaced or dropped.
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else
                {
                    // If the file is already gone, the flag and state are reset at once and no
                    // DELETED broadcast is sent.
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as the
     * downloader's CANCELLED broadcast, which lowers the count.
     */
    public final void cancelDownload(@Nullable String fromUri)
    {
        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheItem.CacheState state = currentMap.getState(fromUri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
            {
                Intent intent = new Intent("com.welretec.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
                long timestamp = System.currentTimeMillis();
                intent.putExtra("com.welretec.myapp.extra.TIMESTAMP", timestamp);
                intent.putExtra("com.welretec.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FROM_URI", fromUri);
        intent.putExtra("com.welretec.myapp.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, so receivers cannot tie this error to a particular item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first parameter is sent as FILE. The delete paths pass the item's URI there, not a cache
     * file name.
     */
    final void broadcastErrorMessage(String fileName, String errorMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.welretec.myapp.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum constant name in STATUS, with the item's URI in FILE.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState newStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.welretec.myapp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welretec.myapp.extra.STATUS", newStatus.name());
        intent.putExtra("com.welretec.myapp.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
