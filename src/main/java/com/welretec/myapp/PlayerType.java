package com.welretec.myapp;

/**
 * How the audio player plays a track: STREAM plays it from its source as it loads.
 */
public enum PlayerType {
    STREAM
}
