// Stand-in for the Unity Ads SDK (not served by any registry here): no placement is ever ready.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {
    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private UnityAds() {
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "No ad to show.");
    }
}
