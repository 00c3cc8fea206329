/*
 * Interstitial provider whose every capability check returns false, whose ad type is NONE and
 * whose prefetch does nothing.
 */
package com.welretec.myapp;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAvailable() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected int getAdType() {return AdTypes.NONE; }

    @Override
    protected boolean isEnabled() {
        return false;
    }

    @Override
    public String getProviderName() {
        // This is the only value the class supplies: it names the provider even though nothing can
        // ever be shown.
        return "appbrain";
    }

    @Override
    protected void prefetch() { }
}
