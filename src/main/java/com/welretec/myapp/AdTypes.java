package com.welretec.myapp;

/**
 * The kinds of ad an interstitial helper can report.
 */
final class AdTypes {

    static final int NONE = 0;

    private AdTypes() {
    }
}
