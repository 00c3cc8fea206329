package com.welretec.myapp;

/**
 * The loading of a live stream's Shoutcast status: the listener that gets the result, and the
 * error codes it is given.
 */
public final class TrackLoader {

    /** The status page could not be fetched. */
    public static final int ERROR_FETCH = -1;

    /** The status page was fetched but could not be read. */
    public static final int ERROR_READ = -3;

    private TrackLoader() {
    }

    /**
     * Gets the stream status, or the stream URL and an error code. Called on the main thread.
     */
    public interface LoadListener {
        void onResult(TrackResult result);

        void onError(String message, int code);
    }
}
