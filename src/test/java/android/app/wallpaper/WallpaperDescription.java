package android.app.wallpaper;

/** Robolectric's WallpaperManager shadow names this API 36 class; sdk 35's android-all lacks it. */
public final class WallpaperDescription {
}
