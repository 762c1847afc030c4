/*
 * Keeps crash and bug-feedback bookkeeping in its own preferences file, "crash_sp", opened when
 * the class is first loaded. CMApplication's context must therefore exist before the first call.
 * Writes use apply, so they return at once and reach disk later.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.multiaccount.application.CMApplication;

public class CrashRecord {
    /**
     * Opened in a static initializer; every method reads and writes through this one field.
     */
    static SharedPreferences prefs = CMApplication.getAppContext().getSharedPreferences(
            "crash_sp", Context.MODE_PRIVATE);

    public static long getAppStartTime() {
        return CMApplication.startTime;
    }

    public static void setRecentCrashTime(long time) {
        prefs.edit().putLong("RecentCrashTime", time).apply();
    }

    public static long getRecentCrashTime() {
        // Returns 0 when no crash has been recorded, which AppPreferences.isNewInstall treats as
        // no crash.
        return prefs.getLong("RecentCrashTime", 0L);
    }

    public static long getLastCrashFeedbackTime() {
        return prefs.getLong("LastCrashFeedbackTime", 0L);
    }

    public static void setLastCrashFeedbackTime(long time) {
        prefs.edit().putLong("LastCrashFeedbackTime", time).apply();
    }

    public static int getLastBugFeedCount() {
        // Returns 0 until setLastBugFeedCount has stored a count.
        return prefs.getInt("LastBugFeedCount", 0);
    }

    public static long getLastBugFeedTime() {
        return prefs.getLong("LastBugFeedTime", 0L);
    }

    public static void setLastBugFeedTime(long time) {
        prefs.edit().putLong("LastBugFeedTime", time).apply();
    }

    public static void setLastBugFeedCount(int count) {
        prefs.edit().putInt("LastBugFeedCount", count).apply();
    }
}
