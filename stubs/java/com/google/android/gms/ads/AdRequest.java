// Stand-in for the Google Mobile Ads SDK (AdMob; no served package holds this API): never has an ad.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
