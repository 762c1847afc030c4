package com.cmcm.multiaccount.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Colours taken from an app's icon for the panel behind the app: the icon's most common colour,
 * and a dark shade of it.
 */
public class PaletteUtils {
    /**
     * Icons are drawn at 24 x 24 before counting, which gives 576 pixels.
     */
    private static final int SAMPLE_SIZE = 24;
    /**
     * Never cleared, so a key keeps its first colour even if its icon changes. The static
     * synchronized methods guard it with the class lock.
     */
    private static final Map<String, Integer> primaryColors = new HashMap<String, Integer>();

    /**
     * The most common colour among the icon's mostly opaque pixels, compared in coarse steps;
     * remembered under the key (a package name). An icon with no such pixel gives dark grey.
     */
    public static synchronized int extractPrimaryColor(String key, Drawable drawable) {
        Integer known = primaryColors.get(key);
        if (known != null) {
            return known;
        }
        Bitmap bitmap = Bitmap.createBitmap(SAMPLE_SIZE, SAMPLE_SIZE, Bitmap.Config.ARGB_8888);
        // The bounds are restored because setBounds changes a drawable that callers may be
        // showing.
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        int[] pixels = new int[SAMPLE_SIZE * SAMPLE_SIZE];
        bitmap.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE);
        bitmap.recycle();

        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        int best = -1;
        int bestCount = 0;
        for (int pixel : pixels) {
            // Pixels under half opacity are skipped, so a transparent margin can't win.
            if (Color.alpha(pixel) < 128) {
                continue;
            }
            // Keeps the top four bits of each channel and drops alpha, e.g. 0x3A7BC2 becomes
            // 0x3070C0.
            int group = pixel & 0xF0F0F0;
            Integer count = counts.get(group);
            count = count == null ? 1 : count + 1;
            counts.put(group, count);
            // Strictly greater, so on a tie the group that reached the count first stays.
            if (count > bestCount) {
                best = group;
                bestCount = count;
            }
        }
        // No group is ever -1. OR-ing 0x08 centres each channel in its 16-step band and sets full
        // alpha, e.g. 0x3070C0 becomes 0xFF3878C8.
        int color = best == -1 ? Color.DKGRAY : 0xFF080808 | best;
        primaryColors.put(key, color);
        return color;
    }

    /**
     * The same hue at 40% of its brightness.
     */
    public static int deriveShadowColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // For example, a value of 1.0 becomes 0.4. The result is fully opaque whatever the input's
        // alpha.
        hsv[2] *= 0.4F;
        return Color.HSVToColor(hsv);
    }
}
