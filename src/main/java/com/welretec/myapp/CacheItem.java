package com.welretec.myapp;

/**
 * What the download cache knows about one URL: its state, the file it is cached in and the
 * playback progress kept for it.
 */
public class CacheItem
{
    /**
     * States of a cache entry: download states and the playback states the screen stores.
     */
    public enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * A file name in the cache directory (AudioCacheMap.getFilePath makes it a full path), or a
     * full path for a file outside it. Empty until a download is set up.
     */
    public String filePath = "";
    /**
     * True while the file is downloaded.
     */
    public boolean isFile;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
