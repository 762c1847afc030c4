/*
 * Wraps android.util.Log so that each level writes only while debugEnabled is true, which the
 * static initializer sets from whether a debug marker file exists on external storage. Tags get a
 * "CMX_" prefix and are shortened to fit the platform's tag length limit.
 */
package com.cmcm.multiaccount.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Logger {
    private static final int prefixLength;
    public static boolean debugEnabled;

    static {
        prefixLength = "CMX_".length();
        // The marker path is <external storage>/<package name>/logs/debug; it is checked once at
        // class load, and the package name is read through SystemUtils.
        if (new File(Environment.getExternalStorageDirectory(), SystemUtils.getAppContext().getPackageName() + "/logs/debug").exists()) {
            Logger.debugEnabled = true;
        }
        else {
            Logger.debugEnabled = false;
        }
    }

    public static String formatTag(final String str) {
        // Names longer than 19 characters are cut to 18, so a 25-character class name gives "CMX_"
        // plus 18 characters, 22 in total.
        if (str.length() > 23 - Logger.prefixLength) {
            return "CMX_" + str.substring(0, 22 - Logger.prefixLength);
        }
        return "CMX_" + str;
    }

    public static String classTag(final Class clazz) {
        return formatTag(clazz.getSimpleName());
    }

    public static void debug(final String tag, final String msg) {
        if (Logger.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void verbose(final String tag, final String msg) {
        if (Logger.debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void info(final String tag, final String msg) {
        if (Logger.debugEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(final String tag, final String msg) {
        if (Logger.debugEnabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(final String tag, final String msg) {
        if (Logger.debugEnabled) {
            Log.e(tag, msg);
        }
    }
}
