/*
 * Produces a smaller, softened copy of a bitmap. blur shrinks it to 40 percent per side, reads its
 * pixels into an int array, runs boxBlur once across into a second array and once down back into
 * the first, and writes the result to a new ARGB_8888 bitmap. The output keeps the reduced size.
 */
package me.surrogate.app;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurred backgrounds: the bitmap is scaled down, then box-blurred on its pixels, once across and
 * once down.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        // Each side is rounded and kept at least 1, so a 1000x500 image becomes 400x200 and a 2x2
        // image 1x1.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        Bitmap inputBitmap = Bitmap.createScaledBitmap(image, width, height, false);
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The passes swap arrays, so the second reads the first's output and the result ends up
        // back in pixels.
        boxBlur(pixels, buffer, width, height, BLUR_RADIUS, true);
        boxBlur(buffer, pixels, width, height, BLUR_RADIUS, false);

        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    /**
     * One pass along every row (horizontal) or column, averaging each channel over 2 * radius + 1
     * pixels with a sliding sum; pixels past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // With radius 8 the window holds 17 pixels.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums with the window around index 0, whose left half is the edge pixel
            // repeated.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // The unsigned shift keeps the alpha byte positive even when its top bit is set.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel sum is divided by the window and packed back as ARGB; with 17
                // pixels a channel sum stays at most 17 * 255 = 4335.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // After index i is written the window slides one step: the pixel at i - radius
                // leaves and the one at i + radius + 1 enters, both clamped to the line.
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
