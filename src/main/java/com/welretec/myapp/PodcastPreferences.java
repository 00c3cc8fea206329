package com.welretec.myapp;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String FILE = "com.welretec.myapp.PodcastPreferences";
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
