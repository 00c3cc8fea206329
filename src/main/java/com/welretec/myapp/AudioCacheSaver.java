package com.welretec.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerMap) to the app's
 * private file of that name. Answers SAVED, ERROR, or CANCELLED when no map is registered
 * under the name any more.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Notification for the cache's helpers that are started as foreground services; it shares
     * AudioCacheService's channel and id.
     */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        final String fileName = intent.getStringExtra("com.welretec.myapp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getMap(fileName);
        String answer = "com.welretec.myapp.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null)
        {
            try
            {
                map.save(this, fileName);
                answer = "com.welretec.myapp.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | RuntimeException e)
            {
                answer = "com.welretec.myapp.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(answer);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.welretec.myapp.extra.FILENAME", fileName);
        reply.putExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.welretec.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
