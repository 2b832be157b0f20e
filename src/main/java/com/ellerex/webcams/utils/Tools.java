/*
 * Static helpers for the app: typed getters and setters over the default SharedPreferences, a
 * centred toast, an ad query URL built from locale, camera and screen size, setting a bitmap as
 * system wallpaper, and a network check. Each preference pair reads and writes one Constants key,
 * and each getter supplies its default when the key was never written. Setters use apply(), so the
 * disk write is asynchronous while later reads in the same process already see the new value. The
 * wallpaper helpers read the screen size to build a centred, uncropped version when that option is
 * on.
 */
package com.ellerex.webcams.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ellerex.webcams.application.Constants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class Tools {
    private static final String TAG = Tools.class.getSimpleName();

    /**
     * Gives the default locale's language code, such as "en"; generateAdUrl sends it as the lng
     * parameter.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Centres the text only when the toast's view holds the standard message TextView; otherwise
     * the toast shows unchanged.
     */
    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        TextView v = toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Empty by default, which GetDataService treats as no choice and answers with the first
     * camera.
     */
    public static String getCurrentCameraName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.SHARED_PREF_NAME, "");
    }

    public static void setCurrentCameraName(Context context, String currentCameraName) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(Constants.SHARED_PREF_NAME, currentCameraName)
                .apply();
    }

    /**
     * Minutes, default 10; GetDataService multiplies by 60000 to get the delay in ms.
     */
    public static int getUpdateInterval(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(Constants.UPDATE_INTERVAL, 10);
    }

    public static void setUpdateInterval(Context context, int updateInterval) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(Constants.UPDATE_INTERVAL, updateInterval)
                .apply();
    }

    /**
     * When true the image is put centred on a screen-sized bitmap instead of being handed to the
     * wallpaper manager as is; default false.
     */
    public static boolean getNotCropWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Constants.NOT_CROP_WALLPAPER, false);
    }

    public static void setNotCropWallpaper(Context context, boolean notCropWallpaper) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(Constants.NOT_CROP_WALLPAPER, notCropWallpaper)
                .apply();
    }

    /**
     * Gate for replacing the system wallpaper after each download; default false, so without it
     * downloads only update the stored file and send the broadcast.
     */
    public static boolean getChangeWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Constants.CHANGE_WALLPAPER, false);
    }

    public static void setChangeWallpaper(Context context, boolean changeWallpaper) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(Constants.CHANGE_WALLPAPER, changeWallpaper)
                .apply();
    }

    /**
     * Default true, so this reads true until setFirstStart(false) has been stored.
     */
    public static boolean getFirstStart(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Constants.FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean firstStart) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(Constants.FIRST_START, firstStart)
                .apply();
    }

    /**
     * Default true: unless turned off, removing the task schedules a restart of GetDataService
     * rather than stopping it.
     */
    public static boolean getUpdateImageAfterClose(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Constants.UPDATE_IMAGE_AFTER_CLOSE, true);
    }

    public static void setUpdateImageAfterClose(Context context, boolean updateImageAfterClose) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(Constants.UPDATE_IMAGE_AFTER_CLOSE, updateImageAfterClose)
                .apply();
    }

    /**
     * Needs an Activity context, because of the cast for the window metrics. Each name and value
     * is URL-encoded: language en, camera "New York" and a 1080x1920 screen give
     * lng=en&city=New+York&width=1080&height=1920&deviceId=android_id, since URLEncoder turns a
     * space into +.
     */
    public static String generateAdUrl(Context context) {
        StringBuilder result = new StringBuilder();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        try {
            result.append(URLEncoder.encode("lng", "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(Tools.getLanguage(), "UTF-8"));
            result.append("&");
            result.append(URLEncoder.encode("city", "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(Tools.getCurrentCameraName(context), "UTF-8"));
            result.append("&");
            result.append(URLEncoder.encode("width", "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(width), "UTF-8"));
            result.append("&");
            result.append(URLEncoder.encode("height", "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(height), "UTF-8"));
            result.append("&");
            result.append(URLEncoder.encode("deviceId", "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode("android_id", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return String.format("http://www.ads-portal.example/mobile/ads.html?%s", result.toString());
    }

    /**
     * Requires an Activity context and a BitmapDrawable, because of the casts below; failures are
     * printed and nothing is returned.
     */
    public static void setImageAsWallpaper(Context context, Drawable largeDrawable) {
        Log.d(TAG, "setImageAsWallpaper: ");
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Bitmap bitmapFile = ((BitmapDrawable) largeDrawable).getBitmap();
        // The not-crop branch passes a bitmap of the screen's pixel size and the image to
        // BitmapHelper.overlayIntoCentre and sets what it returns; the other branch sets the image
        // unchanged.
        if (Tools.getNotCropWallpaper(context)) {
            try {
                Bitmap overlay = BitmapHelper.createNewBitmap(width, height);
                Bitmap scaledBitmap = BitmapHelper.overlayIntoCentre(overlay, bitmapFile);
                wallpaperManager.setBitmap(scaledBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                wallpaperManager.setBitmap(bitmapFile);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Gets the metrics through the WINDOW_SERVICE system service, so any Context works, including
     * GetDataService on its polling thread. Returns true once setBitmap succeeds and false on an
     * IOException, which is also sent to Crashlytics.
     */
    public static boolean setImageAsWallpaper(Context context, Bitmap bitmapFile) {
        Log.d(TAG, "setImageAsWallpaper: ");
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (Tools.getNotCropWallpaper(context)) {
            try {
                Bitmap overlay = BitmapHelper.createNewBitmap(width, height);
                Bitmap scaledBitmap = BitmapHelper.overlayIntoCentre(overlay, bitmapFile);
                wallpaperManager.setBitmap(scaledBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            }
        } else {
            try {
                wallpaperManager.setBitmap(bitmapFile);
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            }
        }
        return true;
    }

    /**
     * A network that is still connecting counts as available, so a fetch may start before the link
     * carries data; no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
}
