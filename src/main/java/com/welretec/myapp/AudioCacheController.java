package com.welretec.myapp;

/**
 * What a client bound to the download cache can ask it (AudioCacheService implements it).
 */
public interface AudioCacheController
{
    /**
     * Told of every change of an item's state.
     */
    interface CacheStatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheState newStatus);
    }

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getTempPath(String fromUri);

    String getCacheDirectory();
}
