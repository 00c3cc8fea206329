package com.welretec.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track and gives them to the callback (null when
 * there are none). Closes the asset's descriptor when done.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            return TrackInfo.read(retriever, () -> retriever.setDataSource(
                    fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
