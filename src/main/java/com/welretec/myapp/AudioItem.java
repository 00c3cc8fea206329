package com.welretec.myapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url: an asset file name, or a remote address), what it
 * is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /** The track kinds named by the playlist's track type array. */
    public enum Kind {
        ASSET, URL, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The kind for a track type name ("asset", "url", "live", "podcast"); url by default. */
        public static Kind fromType(String type) {
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(type == null ? "" : type.trim()))
                    return kind;
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.URL);

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Kind kind;

    public AudioItem(String url, String title, String description, Kind kind) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /** Played from the network rather than from the app's own files. */
    public boolean isStream() {
        return kind == Kind.URL || kind == Kind.LIVE;
    }

    /** Only remote audio files can be downloaded into the cache. */
    public boolean isCacheable() {
        return kind == Kind.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && kind == other.kind && url != null && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(url, title, description, Kind.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
