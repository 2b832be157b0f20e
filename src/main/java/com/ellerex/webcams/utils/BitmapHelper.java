package com.ellerex.webcams.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Fits an image whole into a screen-sized canvas, for a wallpaper that is not cropped.
 */
public class BitmapHelper {

    public static Bitmap createNewBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Scales bitmap with its aspect kept until it touches two sides of overlay, draws it in the
     * centre of overlay and returns overlay.
     */
    public static Bitmap overlayIntoCentre(Bitmap overlay, Bitmap bitmap) {
        float scale = Math.min((float) overlay.getWidth() / bitmap.getWidth(),
                (float) overlay.getHeight() / bitmap.getHeight());
        int width = Math.round(bitmap.getWidth() * scale);
        int height = Math.round(bitmap.getHeight() * scale);
        int left = (overlay.getWidth() - width) / 2;
        int top = (overlay.getHeight() - height) / 2;
        new Canvas(overlay).drawBitmap(bitmap, null, new Rect(left, top, left + width, top + height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return overlay;
    }
}
