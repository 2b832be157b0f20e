package android.app.wallpaper;

/**
 * A workaround for the host, not app code: Robolectric 4.18.1's WallpaperManager shadow names this
 * SDK 36 class, which android-all 35 lacks, so every WallpaperManager call fails without it.
 */
public class WallpaperDescription {
}
