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
        InterstitialHelperBase[] helpers = {new DisabledInterstitialHelper(), new AppBrainInterstitialHelper()};
        for (InterstitialHelperBase helper : helpers) {
            assertFalse(helper.isEnabled());
            assertFalse(helper.isAvailable());
            assertFalse(helper.canShow(activity));
            assertFalse(helper.tryShow(activity));
            assertEquals(AdTypes.NONE, helper.getAdType());
        }
        assertEquals("none", helpers[0].getProviderName());
        assertEquals("appbrain", helpers[1].getProviderName());
    }
}
