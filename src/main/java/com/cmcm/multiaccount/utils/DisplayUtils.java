/*
 * Reads the default display's pixel width and height through the window manager and converts
 * lengths between dp and px from the resources' display metrics; each method is a stateless static
 * call that needs a Context.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class DisplayUtils {
    /**
     * 获取屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();

        manager.getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.heightPixels;

    }

    /**
     * dp转px
     */
    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies dp by the metrics' density and the cast truncates, so 10 dp at
        // density 2.75 gives 27 px, not 28.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , dp
                , context.getResources().getDisplayMetrics());
    }

    /**
     * px转dp
     */
    public static int pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().densityDpi;
        // densityDpi / 160 is the dp scale factor: at 480 dpi, 300 px gives 300 / 3 = 100 dp, with
        // any fraction dropped.
        final float dp = px / (scale / 160);
        return (int) dp;
    }
}
