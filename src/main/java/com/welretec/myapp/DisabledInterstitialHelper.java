/*
 * Interstitial provider that is switched off entirely: each check returns false, the ad type is
 * NONE and prefetch does nothing.
 */
package com.welretec.myapp;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdType() {return AdTypes.NONE; }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    /**
     * Left empty, so nothing is fetched ahead of a show that tryShow would refuse anyway.
     */
    @Override
    protected final void prefetch () { }
}
