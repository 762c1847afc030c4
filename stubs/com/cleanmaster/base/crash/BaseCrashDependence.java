package com.cleanmaster.base.crash;

import android.content.Context;

/**
 * Stand-in for the crash library's dependence (the library can't be had): what the app tells
 * CrashHandler about itself. Only the members that the app's CrashDependence overrides.
 */
public abstract class BaseCrashDependence {
    public abstract Context getContext();

    public abstract int getVersionCode(Context ctx);

    public abstract int getAppVersionCode();

    public abstract long getAppStartTime();

    public abstract String getChannelId();

    public abstract String getVersionName();

    public abstract boolean isDebugBuild();

    public abstract boolean isBetaBuild();

    public abstract String getProductCode();

    public abstract String getAppPackageName();

    public abstract boolean isReportEnabled();

    public abstract boolean shouldReport(Context ctx);

    public abstract String getCrashDumpDir();

    public abstract String getCrashFilePrefix();

    public abstract String getCrashTag();

    public abstract void setRecentCrashTime(long time);

    public abstract void onFinishReport();

    public abstract void exitProcess();

    public abstract void onReportStart();

    public abstract boolean shouldIgnoreCrash(Context ctx, String className, String methodName);

    public abstract long getLastCrashFeedbackTime();

    public abstract void setLastCrashFeedbackTime(long time);

    public abstract int getLastBugFeedCount();

    public abstract long getLastBugFeedTime();

    public abstract void setLastBugFeedCount(int count);

    public abstract void setLastBugFeedTime(long time);

    public abstract int getExtraCode();

    public abstract String getExtraInfo();

    public abstract int getExtraType();

    public abstract String getExtraData();
}
