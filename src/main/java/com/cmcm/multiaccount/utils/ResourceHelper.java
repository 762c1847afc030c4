/*
 * Thin wrappers over the app's Resources, reached through SystemUtils' or CMApplication's context.
 * The name-based methods resolve identifiers with getIdentifier in the app's own package, and
 * getIdentifier returns 0 for an unknown name. getStringByName chains getStringId into getString,
 * so an unknown name reaches getString(0), which throws Resources.NotFoundException.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.cmcm.multiaccount.application.CMApplication;

public class ResourceHelper {
    public static Context getAppContext() {
        return SystemUtils.getAppContext();
    }

    static public Resources getResources() {
        return getAppContext().getResources();
    }

    static public int getColor(int colorId) {
        return getResources().getColor(colorId);
    }

    static public String getString(int id) {
        return getResources().getString(id);
    }

    public static String getStringByName(String name) {
        return getString(getStringId(name));
    }

    static public int getColorId(Context context, String name) {
        return context.getResources().getIdentifier(name, "color", PackageHelper
                .getCurrentPackageName());
    }

    static public int getStringId(String name) {
        return SystemUtils.getAppContext().getResources().getIdentifier(name, "string",
                PackageHelper.getCurrentPackageName());
    }

    static public int getAttrId(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", PackageHelper
                .getCurrentPackageName());
    }

    static public int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", PackageHelper
                .getCurrentPackageName());
    }

    static public Bitmap getBitmapByName(String name) {
        // Resolves the drawable id by name first, then decodes it against CMApplication's
        // resources.
        return BitmapFactory.decodeResource(CMApplication.getAppContext()
                .getResources(), getDrawableId(CMApplication.getAppContext(), name));
    }

    public static Drawable getDrawable(int id) {
        return getResources().getDrawable(id);
    }

    static public Bitmap getBitmap(int id) {
        // Goes through a Drawable and SystemUtils.drawableToBitmap rather than decoding the
        // resource directly.
        return SystemUtils.drawableToBitmap(getDrawable(id));
    }
}
