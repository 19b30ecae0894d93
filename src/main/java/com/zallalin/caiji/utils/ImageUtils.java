/*
 * Converts an NV21 camera frame to an ARGB bitmap, one pixel at a time.
 */
package com.zallalin.caiji.utils;

import android.graphics.Bitmap;

public class ImageUtils {
    /** An NV21 preview frame as an ARGB bitmap, or null when the bytes are too few for the size. */
    public static Bitmap CameraPreviewBytes2Bitmap(int width, int height, byte[] nv21) {
        // NV21 holds a full-size Y plane plus half as many chroma bytes, so a 4x6 frame needs 24 +
        // 12 = 36 bytes.
        if (nv21 == null || nv21.length < width * height * 3 / 2) {
            return null;
        }
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Chroma rows start after the Y plane. Each covers two Y rows and holds width bytes of
            // V,U pairs: for width 4, height 6 and y = 5, the row starts at 24 + 2 * 4 = 32.
            int uvRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // x & ~1 gives both pixels of a pair the same chroma: x = 3 reads V at 34 and U at
                // 35. NV21 puts V before U.
                int v = (nv21[uvRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uvRow + (x & ~1) + 1] & 0xff) - 128;
                // Full-range BT.601 coefficients. Results can leave 0..255 (Y 250 with V +100
                // gives R 390), hence clamp.
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }
}
