/*
 * Each method passes tag and message unchanged to android.util.Log at the same level.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.util.Log;

/**
 * Log calls of the upgrade module, a level each.
 */
public class LogUtils {

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * JsonUtil reports failed parses through this.
     */
    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LOGV(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }
}
