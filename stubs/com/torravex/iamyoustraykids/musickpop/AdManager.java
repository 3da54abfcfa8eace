package com.torravex.iamyoustraykids.musickpop;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not available here: it shows no ad. The ad layout stays
 * empty and hidden.
 */
public class AdManager {

    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void resumeAds() {
    }
}
