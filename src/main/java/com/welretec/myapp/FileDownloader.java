/*
 * Downloads are registered on the main thread in a map keyed by source URI, and each one is queued
 * as a Download on a single-thread executor. Each Download fetches on the worker thread,
 * broadcasts its outcome, then posts back to the main thread to remove its map entry. When the map
 * is empty, the service stops itself. The volatile cancelled flag is how the main thread reaches a
 * queued or running download. Every broadcast carries the request's own extras back, so a receiver
 * can match it to what it asked for.
 */
package com.welretec.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time on a background thread,
 * and reports each step by local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR). The file is written to TO_PATH + ".part" and renamed once complete. Action CANCEL
 * stops a queued or running download and removes its partial file.
 */
public class FileDownloader extends Service
{
    /**
     * Prefix of the broadcast actions; answer() appends the step name, e.g. BROADCAST +
     * "PROGRESS".
     */
    private static final String BROADCAST = "com.welretec.myapp.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key, both in request intents and in the broadcasts sent back.
     */
    private static final String EXTRA = "com.welretec.myapp.extra.";

    /**
     * Downloads queued or running, by source URI; used on the main thread only.
     */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * One thread, so queued downloads run strictly one after another in the order they were
     * requested.
     */
    private ExecutorService executor;
    /**
     * Bound to the main looper; it carries map updates from the download thread back to the main
     * thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * stopSelf(int) stops the service only when given the most recent start id, so a request that
     * arrives while a download finishes keeps the service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate()
    {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        final String fromUri = (intent == null) ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = (intent == null) ? null : intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without a source URI changes nothing and only reaches the empty-map check
        // below.
        if ((fromUri != null) && (fromUri.length() > 0))
        {
            Download download = downloads.get(fromUri);
            // intent is non-null here because fromUri came from it. Cancelling an unknown URI does
            // nothing; a known one stays in the map until its Download runs and removes it, so it
            // still sends CANCELLED.
            if ("com.welretec.myapp.FileDownloader.action.CANCEL".equals(intent.getAction()))
            {
                if (download != null)
                {
                    download.cancelled = true;
                }
            }
            else if ((download == null) && (toPath != null) && (toPath.length() > 0))
            {
                // Reached only when the URI is not yet queued or running; a repeated request is
                // ignored even if its TO_PATH differs.
                download = new Download(intent, fromUri, toPath);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }
        // Covers requests that queued nothing, such as a cancel while idle, so the service does
        // not stay started.
        if (downloads.isEmpty())
        {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Only flags are set; the worker sees them at its next check, and shutdown lets a running
        // task end on its own rather than interrupting it.
        for (Download download : downloads.values())
        {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    private final class Download implements Runnable
    {
        private final Intent request;
        private final String fromUri;
        private final String toPath;
        /**
         * Written on the main thread and read on the executor thread, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request, String fromUri, String toPath)
        {
            this.request = request;
            this.fromUri = fromUri;
            this.toPath = toPath;
        }

        @Override
        public void run()
        {
            // Writing to a side file means TO_PATH only ever holds a complete download.
            final File part = new File(toPath + ".part");
            String error = null;
            boolean done = false;
            // A download cancelled while still queued skips the fetch and the DOWNLOADING
            // broadcast and goes straight to CANCELLED.
            if (!cancelled)
            {
                broadcastManager.sendBroadcast(answer("DOWNLOADING"));
                try
                {
                    error = fetch(part);
                }
                catch (IOException e)
                {
                    error = e.toString();
                }
                // A cancel that lands after the body is written but before this check still
                // prevents the rename.
                if ((error == null) && !cancelled)
                {
                    done = part.renameTo(new File(toPath));
                    error = done ? null : "Unable to write " + toPath;
                }
            }
            // Removes the partial file after a cancel, an error or a failed rename.
            if (!done)
            {
                part.delete();
            }
            // A successful rename wins over a cancel that came too late; otherwise cancel wins
            // over any error that came with it.
            if (done)
            {
                broadcastManager.sendBroadcast(answer("DOWNLOADED"));
            }
            else if (cancelled)
            {
                broadcastManager.sendBroadcast(answer("CANCELLED"));
            }
            else
            {
                broadcastManager.sendBroadcast(answer("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            }
            // The map is only touched on the main thread, so removal is posted there instead of
            // done here.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    downloads.remove(fromUri);
                    if (downloads.isEmpty())
                    {
                        stopSelf(lastStartId);
                    }
                }
            });
        }

        /**
         * Fetches into part; returns an error message, or null when the whole body was written
         * (or the download was cancelled).
         */
        @Nullable
        private String fetch(File part) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try
            {
                // In milliseconds: 15 s to connect, 30 s of silence between reads.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any code other than 200, including redirects that were not followed, ends the
                // download with this message.
                final int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    return "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
                }
                final String type = connection.getContentType();
                final List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the lowercased media type before any ";" is compared: "Audio/MPEG;
                // charset=x" is checked as "audio/mpeg", so the refused list must hold lowercase
                // types.
                if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                {
                    return "Unacceptable content type " + type + ": " + fromUri;
                }
                // -1 when the server gives no length; the progress broadcasts then carry -1 as
                // total and the completeness check below is skipped.
                final long total = connection.getContentLength();
                long count = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                try
                {
                    OutputStream out = new FileOutputStream(part);
                    try
                    {
                        byte[] buffer = new byte[8192];
                        int n;
                        // The cancel flag is checked before each read of up to 8192 bytes.
                        while (!cancelled && ((n = in.read(buffer)) != -1))
                        {
                            out.write(buffer, 0, n);
                            count += n;
                            long now = System.currentTimeMillis();
                            // lastReport starts at 0, so the first chunk always reports; later
                            // ones at most once per 500 ms.
                            if (now - lastReport >= 500)
                            {
                                lastReport = now;
                                broadcastManager.sendBroadcast(answer("PROGRESS")
                                        .putExtra(EXTRA + "PROGRESS_BYTES", count)
                                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                            }
                        }
                    }
                    finally
                    {
                        out.close();
                    }
                }
                finally
                {
                    in.close();
                }
                // Example: total 1000 and count 800 gives "Incomplete download"; a cancel returns
                // null so run() reports CANCELLED, not an error.
                return (cancelled || (total < 0) || (count == total)) ? null : "Incomplete download: " + fromUri;
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * A broadcast that passes back the request's source, target, cache file and autoplay
         * extras.
         */
        private Intent answer(String name)
        {
            Intent intent = new Intent(BROADCAST + name);
            // Receivers' intent filters match the default category, which is why every broadcast
            // adds it.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "FROM_URI", fromUri);
            intent.putExtra(EXTRA + "TO_PATH", toPath);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Passed on only when the request carried one.
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
            return intent;
        }
    }
}
