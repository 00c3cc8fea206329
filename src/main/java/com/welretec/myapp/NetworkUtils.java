package com.welretec.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * Answers whether the network and the download cache can be used. Holds the application context,
 * which AudioApplication hands it at start.
 */
public final class NetworkUtils
{
    @Nullable
    private static Context appContext;

    private NetworkUtils()
    {
    }

    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    /**
     * The directory downloads are cached in, or null before init.
     */
    @Nullable
    static File getCacheDir()
    {
        return (appContext == null) ? null : new File(appContext.getCacheDir(), "audio");
    }

    @Nullable
    private static ConnectivityManager getConnectivityManager()
    {
        return (appContext == null) ? null : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True when a network is connected.
     */
    public static boolean isAvailable()
    {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * True when a network is connected and it is not metered.
     */
    public static boolean isAutoDownloadAllowed()
    {
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    /**
     * True when the cache directory exists or can be made, and can be written.
     */
    public static boolean isCacheAllowed()
    {
        File dir = getCacheDir();
        return (dir != null) && (dir.mkdirs() || dir.isDirectory()) && dir.canWrite();
    }
}
