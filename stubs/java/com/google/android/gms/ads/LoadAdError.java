// Stand-in for the Google Mobile Ads SDK (AdMob; no served package holds this API): never has an ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
