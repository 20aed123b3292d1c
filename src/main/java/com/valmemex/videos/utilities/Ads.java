/*
 * Adds an AdMob banner to lyt_banner only when the caller's flag is true, AD_STATUS is "on" and
 * AD_TYPE is "admob"; other ad types get no banner from here.
 */
package com.valmemex.videos.utilities;

import android.app.Activity;
import android.widget.FrameLayout;

import com.valmemex.videos.R;
import com.google.android.gms.ads.AdView;

public class Ads {
    private final Activity activity;

    public Ads(Activity activity) {
        this.activity = activity;
    }

    /** Puts an AdMob banner into the screen's banner container when the flag and Config allow it. */
    public void loadBanner(boolean enabled) {
        if (!enabled || !Config.AD_STATUS.equals("on") || !Config.AD_TYPE.equals("admob")) {
            return;
        }
        FrameLayout container = activity.findViewById(R.id.lyt_banner);
        AdView adView = new AdView(activity);
        adView.setAdUnitId(Config.ADMOB_BANNER_UNIT_ID);
        // Clearing first means a repeated call leaves a single banner rather than a stack of them.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(Tools.getAdRequest(activity));
    }
}
