package com.welretec.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of an audio file.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags through a retriever whose data source {@code source} sets, and releases it.
     *
     * @return the tags, or null when the source can't be read or has none of them
     */
    static TrackInfo read(MediaMetadataRetriever retriever, Runnable source) {
        try {
            source.run();
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (isEmpty(info.artist) && isEmpty(info.album) && isEmpty(info.year))
                return null;
            return info;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a source it can't open.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
