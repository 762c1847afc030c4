/*
 * Supplies the crash-reporting module with app-specific values and callbacks. These are the
 * context, version code, channel, package name, crash dump directory and file naming. Most methods
 * return fixed values, and version and channel are read from PackageManager. Crash and feedback
 * times and counts are read and written through CrashRecord. exitProcess ends the process after a
 * short delay.
 */
package com.cmcm.multiaccount.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cleanmaster.base.crash.BaseCrashDependence;
import com.cmcm.multiaccount.utils.CrashRecord;

public class CrashDependence extends BaseCrashDependence {
    private Context context = null;
    private String packageName = "";
    private final String productCode;
    
    /**
     * Keeps the application context rather than the caller's context, and falls back to a fixed
     * package name when getPackageName returns an empty string.
     */
    public CrashDependence(Context context) {
        this.productCode = "35";
        this.context = context.getApplicationContext();
        this.packageName = this.context.getPackageName();
        if ("".equals(this.packageName)) {
        		this.packageName = "com.cmcm.multiaccount";
        }
    }
    
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getVersionCode(Context ctx) {
        int version = -1;
        ComponentName component = new ComponentName(ctx, ctx.getClass());
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(component.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    @Override
    public int getAppVersionCode() {
        return this.getVersionCode(context);
    }

    @Override
    public long getAppStartTime() {
        return CrashRecord.getAppStartTime();
    }

    @Override
    public String getChannelId() {
        String channelValue = "0";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            int value = appInfo.metaData.getInt("channel");
            channelValue = String.valueOf(value);

            if (TextUtils.isEmpty(channelValue)) {
                channelValue = "0";
            }
        } catch (Exception e) {
        }
        return channelValue;
    }

    @Override
    public String getVersionName() {
        return "1.0";
    }

    @Override
    public boolean isDebugBuild() {
        return false;
    }

    @Override
    public boolean isBetaBuild() {
        return false;
    }

    @Override
    public String getProductCode() {
        return "35";
    }

    @Override
    public String getAppPackageName() {
        return packageName;
    }

    @Override
    public boolean isReportEnabled() {
        return true;
    }

    @Override
    public boolean shouldReport(Context ctx) {
        return true;
    }

    @Override
    public String getCrashDumpDir() {
        // External storage root followed by a folder named after the package, for example
        // "<root>/" plus packageName.
        return Environment.getExternalStorageDirectory().getPath() + "/" + packageName;
    }

    @Override
    public String getCrashFilePrefix() {
        return "crash_multiaccount";
    }

    @Override
    public String getCrashTag() {
        return "crash_multiaccount_tag";
    }

    @Override
    public void setRecentCrashTime(long time) {
        CrashRecord.setRecentCrashTime(time);
    }

    @Override
    public void onFinishReport() {
        Log.d("Crash_MA", "onFinishReport");
    }

    @Override
    public void exitProcess() {
        try {
            Thread.sleep(1500);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReportStart() {
    }

    @Override
    public boolean shouldIgnoreCrash(Context ctx, String className, String methodName) {
        return false;
    }

    /**
     * Feedback time, bug count and bug time are read and written through CrashRecord with no
     * processing here.
     */
    @Override
    public long getLastCrashFeedbackTime() {
        return CrashRecord.getLastCrashFeedbackTime();
    }

    @Override
    public void setLastCrashFeedbackTime(long time) {
        CrashRecord.setLastCrashFeedbackTime(time);
    }

    @Override
    public int getLastBugFeedCount() {
        return CrashRecord.getLastBugFeedCount();
    }

    @Override
    public long getLastBugFeedTime() {
        return CrashRecord.getLastBugFeedTime();
    }

    @Override
    public void setLastBugFeedCount(int count) {
        CrashRecord.setLastBugFeedCount(count);
    }

    @Override
    public void setLastBugFeedTime(long time) {
        CrashRecord.setLastBugFeedTime(time);
    }

    @Override
    public int getExtraCode() {
        return 0;
    }

    @Override
    public String getExtraInfo() {
        return "";
    }

    @Override
    public int getExtraType() {
        return 0;
    }

    @Override
    public String getExtraData() {
        return null;
    }
}
