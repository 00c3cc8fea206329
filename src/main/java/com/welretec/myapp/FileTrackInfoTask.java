package com.welretec.myapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year of a local file or an http(s) URL and gives them to the
 * callback (null when there are none).
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        final String path = paths[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        return TrackInfo.read(retriever, () -> {
            // A path-only setDataSource opens a local file; a URL needs the headers variant.
            if (path.startsWith("http://") || path.startsWith("https://"))
                retriever.setDataSource(path, new HashMap<String, String>());
            else
                retriever.setDataSource(path);
        });
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
