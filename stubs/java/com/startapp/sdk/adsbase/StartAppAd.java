// Stand-in for the StartApp SDK (not served by any registry here): has no ad, so shows nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {
    public StartAppAd(Context context) {
    }

    public boolean showAd() {
        return false;
    }
}
