package com.calvotro.daysmatter.utils;

import android.graphics.Bitmap;

/**
 * A blur of a bitmap's pixels: three box blurs over rows and columns, which come close to a
 * Gaussian blur, each running in time independent of the radius.
 */
public class FastBlur {
    private static final int PASSES = 3;

    /**
     * Blurs the pixels within radius of each pixel. With canReuseInBitmap a mutable bitmap is
     * blurred in place; otherwise a copy is blurred and returned.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] turned = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < PASSES; pass++) {
            // Rows into columns and back: the second call blurs what were the columns.
            blurRows(pixels, turned, w, h, radius);
            blurRows(turned, pixels, h, w, radius);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each row of in (w by h) with a running sum over 2 * radius + 1 pixels, the edge pixels
     * repeated past the edges, and writes the result turned, as the columns of out (h by w).
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        int window = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int sumA = 0;
            int sumR = 0;
            int sumG = 0;
            int sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                sumA += p >>> 24;
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);
                int leaving = in[row + Math.max(x - radius, 0)];
                int entering = in[row + Math.min(x + radius + 1, w - 1)];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
