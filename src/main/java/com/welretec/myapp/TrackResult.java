package com.welretec.myapp;

/**
 * A live stream's Shoutcast status, as its 7.html page gives it. {@link #empty()} is the one
 * result that stands for no status.
 */
public class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    public TrackResult(int currentListeners, int streamStatus, int peakListeners,
                       int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackResult empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the stream names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
