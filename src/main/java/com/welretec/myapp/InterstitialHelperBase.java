package com.welretec.myapp;

import android.app.Activity;

/**
 * One interstitial ad provider. An ad is shown only while the provider is enabled, has one
 * available and may show it to the activity.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isAvailable();

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getAdType();

    protected abstract boolean isEnabled();

    protected abstract void prefetch();

    public String getProviderName() {
        return "none";
    }
}
