package com.welretec.myapp;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the main layout, loads the ad banner, sets the title and
 * colours the screen's controls from the theme once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether an interstitial ad may be shown, by asking the named provider's helper.
     */
    public static class InterstitialHelper {
        private final InterstitialHelperBase[] helpers = {
                new DisabledInterstitialHelper(), new AppBrainInterstitialHelper()};

        public boolean shouldShow(Activity activity, String provider) {
            for (InterstitialHelperBase helper : helpers) {
                if (helper.getProviderName().equals(provider))
                    return helper.isEnabled() && helper.isAvailable() && helper.canShow(activity);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainLayout();
        loadAdBanner();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has inflated all of its views by now.
        applyControlColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the screen's content view. */
    protected abstract void setMainLayout();

    /** Loads the screen's ad banner; there is no banner here. */
    public void loadAdBanner() {
    }

    protected void setActivityTitle(int titleId) {
        setTitle(titleId);
    }

    /** Adds the menu entries all screens share (none) and returns true so the menu shows. */
    protected boolean addCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    protected abstract String getActivityName();

    protected abstract String getTitleString();

    public abstract String[] getActivityClasses();

    protected abstract boolean shouldShowInterstitial();

    /**
     * @param backgroundColor Background colour of the screen's controls
     * @param foregroundColor Colour of the controls' foreground, or -1 for the theme's contrast
     *                        colour
     */
    protected abstract void applyControlColors(int backgroundColor, int foregroundColor);
}
