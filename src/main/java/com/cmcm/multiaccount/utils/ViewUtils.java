/*
 * Static helpers for Android views, with no shared state. They compute a view's bounds as a RectF
 * from its on-screen or in-window position plus its measured size, and convert between dp and px
 * using the system display density. They also set width and position through layout params, map a
 * single gravity value to an index, and remove global layout listeners with the call that matches
 * the API level. On APIs below 11 the position setters fall back to margins, through a helper that
 * always yields MarginLayoutParams.
 */
package com.cmcm.multiaccount.utils;

import android.content.res.Resources;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;

@SuppressWarnings("deprecation")
public final class ViewUtils {

    /**
     * The rect uses the measured size, so before a measure pass width and height are 0 and the
     * rect collapses to a point. Example: a view at (10, 20) measured 100x50 gives (10, 20, 110,
     * 70).
     */
    public static RectF getScreenBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1]
                + view.getMeasuredHeight());
    }

    public static RectF getWindowBounds(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(), location[1]
                + view.getMeasuredHeight());
    }

    /**
     * Density comes from system resources rather than an app context. With density 2.0, 48 px
     * gives 24 dp.
     */
    public static float pxToDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The width is truncated toward zero by the int cast. When the view has no layout params, new
     * ones are built from its current height, which is 0 before layout.
     */
    public static void setViewWidth(View view, float width) {
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams((int) width, view.getHeight());
        } else {
            params.width = (int) width;
        }
        view.setLayoutParams(params);
    }

    /**
     * END maps to 0, BOTTOM to 1, START to 2 and TOP to 3. Only an exact single value matches, so
     * a combined value such as TOP | START throws.
     */
    public static int gravityToIndex(int gravity) {
        switch (gravity) {
            case Gravity.TOP:
                return 3;
            case Gravity.BOTTOM:
                return 1;
            case Gravity.START:
                return 2;
            case Gravity.END:
                return 0;
            default:
                throw new IllegalArgumentException("Gravity must have be START, END, TOP or BOTTOM.");
        }
    }

    public static void setViewX(View view, int x) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setX(x);
        } else {
            MarginLayoutParams params = getMarginLayoutParams(view);
            // Old APIs have no setX, so the offset from the laid-out left edge becomes the left
            // margin. With x 150 and left 100 the margin is 50.
            params.leftMargin = x - view.getLeft();
            view.setLayoutParams(params);
        }
    }

    public static void setViewY(View view, int y) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setY(y);
        } else {
            MarginLayoutParams params = getMarginLayoutParams(view);
            params.topMargin = y - view.getTop();
            view.setLayoutParams(params);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static MarginLayoutParams getMarginLayoutParams(View view) {
        LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params instanceof MarginLayoutParams) {
                return (MarginLayoutParams) params;
            }
            return new MarginLayoutParams(params);
        }
        return new MarginLayoutParams(view.getWidth(), view.getHeight());
    }

    @SuppressWarnings("deprecation")
    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

}
