/*
 * Runs on the IntentService worker thread, one intent at a time: the intent's FILENAME is read
 * into an AudioCacheMap, and the map is registered unless onDestroy has meanwhile set the stop
 * flag. Exactly one local broadcast then reports the outcome. It carries back FILENAME and the
 * MERGE_AND_DELETE flag unchanged (false when absent), so the receiver can match the request and
 * decide what follows.
 */
package com.welretec.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the app's private cache file FILENAME and registers its map under that name
 * (AudioCacheService.registerMap). Answers LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service was stopped before the load finished.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread; volatile makes that write
     * visible there.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
        String answer;
        try
        {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // A load that finishes after the service was destroyed is dropped instead of being
            // registered.
            if (stopped)
            {
                answer = "com.welretec.myapp.AudioCacheLoader.broadcast.CANCELLED";
            }
            else
            {
                AudioCacheService.registerMap(fileName, map);
                answer = "com.welretec.myapp.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing file is reported apart from other failures, such as a wrong format version
            // or an unknown state name, which fall to ERROR.
            answer = "com.welretec.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (Exception e)
        {
            answer = "com.welretec.myapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
        reply.putExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }
}
