package com.welretec.myapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ad network: no ad network is configured, so the ad area is hidden
 * and a refresh does nothing.
 */
public final class ContentAds {

    private ContentAds() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
