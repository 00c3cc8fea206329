/*
 * Checks that interstitial ads are never shown: the activity helper refuses for the "none" and
 * "appbrain" provider names, and each of the two provider helpers fails tryShow and reports
 * AdTypes.NONE.
 */
package com.welretec.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

    @Test
    public void neitherProviderEverShowsAnAd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AndromoActivity.InterstitialHelper helper = new AndromoActivity.InterstitialHelper();
        assertFalse(helper.shouldShow(activity, "none"));
        assertFalse(helper.shouldShow(activity, "appbrain"));
        // One disabled provider and one AppBrain provider, each checked on the same started
        // activity.
        InterstitialHelperBase[] providers = {new DisabledInterstitialHelper(), new AppBrainInterstitialHelper()};
        for (InterstitialHelperBase provider : providers) {
            assertFalse(provider.tryShow(activity));
            assertEquals(AdTypes.NONE, provider.getAdType());
        }
    }
}
