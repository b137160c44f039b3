/*
 * Stand-in for the image helpers of the outside ArcSoft face SDK (com.arcsoft.face); the
 * conversion here is real.
 */
package com.arcsoft.face.util;

import android.graphics.Bitmap;

public class ImageUtils {
    /**
     * Three bytes per pixel, blue, green, red, row by row.
     */
    public static byte[] bitmapToBgr24(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bgr24 = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            bgr24[i * 3] = (byte) pixels[i];
            bgr24[i * 3 + 1] = (byte) (pixels[i] >> 8);
            bgr24[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
        return bgr24;
    }
}
