package com.welretec.myapp;

/**
 * Gets the track info of a file or asset, or null when it has none. Called on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
