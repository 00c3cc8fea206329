/*
 * Each SET_DOWNLOADED intent is handled on the IntentService worker thread, one at a time. The map
 * comes from AudioCacheService when one is registered; otherwise it is loaded from the file, or
 * created empty, and then registered so later calls share it. The path, the downloaded flag and
 * the state are set before a single save. The reply copies back every extra of the request, so the
 * receiver can match it.
 */
package com.welretec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (loaded, or started, if none is
 * registered) and saves it. Answers SAVED or ERROR with the extras it got.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs in the foreground with the notification AudioCacheSaver builds, under the same id.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        // Any other action returns without sending a reply.
        if (!"com.welretec.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        final String fileName = intent.getStringExtra("com.welretec.myapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.welretec.myapp.extra.KEY");
        final String path = intent.getStringExtra("com.welretec.myapp.extra.PATH");
        String answer = "com.welretec.myapp.AudioCacheUpdater.broadcast.ERROR";
        // A missing or empty file name, or a missing key or path, skips the update and answers
        // ERROR.
        if ((fileName != null) && (fileName.length() > 0) && (key != null) && (path != null))
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.load(this, fileName);
                    }
                    catch (FileNotFoundException e)
                    {
                        // When no file exists yet, this is the first record for that cache, so it
                        // starts from an empty map instead of failing.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    AudioCacheService.registerMap(fileName, map);
                }
                // setFilePath keeps a path inside the cache directory as its bare name, and
                // setState reaches the map's status listener only when the state actually changes.
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Only a completed save answers SAVED. An IOException or RuntimeException from
                // loading, the setters or the save answers ERROR, even though the setters may
                // already have changed the registered map.
                map.save(this, fileName);
                answer = "com.welretec.myapp.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException | RuntimeException e)
            {
                answer = "com.welretec.myapp.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
