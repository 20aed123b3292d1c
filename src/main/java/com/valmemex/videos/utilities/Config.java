package com.valmemex.videos.utilities;

/**
 * Ad and feature switches. Not final, since the screens compare them at run time.
 */
public class Config {
    /** "on" shows ads; anything else turns them off. */
    public static String AD_STATUS = "on";
    /** "admob", "applovin" or "startapp"; any other value uses Unity Ads. */
    public static String AD_TYPE = "admob";

    public static boolean BANNER_ON_IMAGE_SLIDER = true;
    public static boolean INTERSTITIAL_ON_IMAGE_SLIDER = true;
    public static boolean INTERSTITIAL_ON_SET_WALLPAPER = true;
    public static boolean ENABLE_SET_WALLPAPER_WITH_OTHER_APPS = true;

    public static String ADMOB_BANNER_UNIT_ID = "admob-banner-unit";
    public static String ADMOB_INTERSTITIAL_UNIT_ID = "admob-interstitial-unit";
    public static String APPLOVIN_INTERSTITIAL_UNIT_ID = "applovin-interstitial-unit";
    public static String UNITY_INTERSTITIAL_PLACEMENT_ID = "unity-interstitial-placement";
}
