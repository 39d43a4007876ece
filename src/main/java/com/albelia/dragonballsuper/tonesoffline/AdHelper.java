package com.albelia.dragonballsuper.tonesoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this app does not have: the ad layout is left empty and
 * hidden, and there is never an ad to refresh.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
        // No ad is shown, so there is nothing to reload.
    }
}
