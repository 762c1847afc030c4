/*
 * Application subclass that starts the services, the sandbox and crash reporting, and publishes
 * the application context through a static getter that AppManager and other classes depend on.
 * attachBaseContext runs before onCreate and sets up the sandbox helper and AppGuard around
 * attaching the base context. onCreate stores the context first, starts both services, passes the
 * sandbox helper a handler, and registers the crash handler with a CrashDependence. The handler
 * turns sandbox process and activity events into statistics reports, pairing each process's stop
 * time with the start time saved through AppPreferences.
 */
package com.cmcm.multiaccount.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cleanmaster.base.crash.CrashHandler;
import com.cleanmaster.base.crash.util.system.CrashSystemConfig;
import com.cleanmaster.base.crash.util.system.ProductId;
import com.cmcm.cmsandbox.helper.SandboxHelper;
import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.report.SandboxStarter;

import java.util.HashMap;
import java.util.List;

import lib.guard.runtime.entry.AppGuard;

public class CMApplication extends Application {

    /**
     * Wall-clock milliseconds, recorded in onCreate once the services and sandbox have been
     * started. The local int startTime in the handler's case 101 is a separate variable that hides
     * this field.
     */
    public static long startTime = 0;
    private static Context appContext;

    @Override
    public void onCreate() {

        super.onCreate();

        // Must come first: getAppContext() returns null until this assignment, and the calls below
        // may need it.
        appContext = getApplicationContext();

        Intent itn = new Intent(appContext, InfocService.class);
        startService(itn);

        // Start sandbox module
        SandboxHelper.getInstance().init(getBaseContext(), messageHandler);

        // Start the Second Account Service
        itn = new Intent(appContext, SecondaryAccountService.class);
        appContext.startService(itn);

        SandboxStarter.start();
        startTime = System.currentTimeMillis();

        // init crash module
        CrashHandler.setDependence(new CrashDependence(this));
        CrashSystemConfig.setProductId(com.cmcm.multiaccount.utils.SystemUtils.isOutsideChannelRange() ? ProductId.CN : ProductId.OU);
        // The dependence is set before register so the crash module already has the context, dump
        // directory and report settings when it installs itself.
        CrashHandler.getInstance().register(appContext);

        // Stores the current value of isQuickSwitchEnabled() only when the key is absent, so it
        // becomes an explicit saved setting and later launches skip this step.
        if(!AppPreferences.hasKey("key_quick_switch_enabled")){
            AppPreferences.setQuickSwitchEnabled(AppPreferences.isQuickSwitchEnabled());
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // The sandbox helper is set up with the raw base context before super.attachBaseContext.
        // AppGuard.install runs afterwards, when this application already has its base context
        // attached.
        SandboxHelper.getInstance().init(base);
        super.attachBaseContext(base);
        AppGuard.install(this);
    }

    /**
     * Null until onCreate runs; callers such as AppManager need it to read assets and query
     * PackageManager.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LanguageActivity.applyLocale(getApplicationContext(), false);
        getSharedPreferences("language_setting", MODE_MULTI_PROCESS);
        Intent broadCastIntent = new Intent("com.secondaccount.intent.action.RefreshAll");
        com.cmcm.multiaccount.utils.SystemUtils.getAppContext().sendBroadcast(broadCastIntent);

        Intent intent = new Intent(appContext, SecondaryAccountService.class);
        intent.putExtra("locale_changed", true);
        appContext.startService(intent);
    }

    /**
     * Built in a field initializer, so it uses the looper of the thread that constructs the
     * application. onCreate passes it to SandboxHelper, which is how sandbox events reach
     * handleMessage.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();

            Logger.debug("CMX_CMApplication", "msg:" + msg);

            switch (msg.what) {
                case 101: // sandboxed app process started
                    // package_name may be "package:process". An empty or missing name ends
                    // handling without reporting anything.
                    String pkgName = bundle.getString("package_name");
                    if (TextUtils.isEmpty(pkgName)) {
                        return;
                    }

                    // "package:process" carries the process suffix after the colon
                    String procName = "";
                    if (pkgName.contains(":")) {
                        // Splits at the first colon: "a.b:remote" gives package "a.b" and process
                        // "remote". A name without a colon keeps process "".
                        int index = pkgName.indexOf(":");
                        procName = pkgName.substring(index + 1);
                        pkgName = pkgName.substring(0, index);
                    }

                    // Bundle.getInt returns 0 for a missing key, so a missing time skips both
                    // saving and reporting.
                    int startTime = bundle.getInt("report_time");
                    if (startTime != 0) {
                        // Saved under package plus process so that case 102 can read back the same
                        // start time.
                        AppPreferences.setAppProcLoadedTime(pkgName, procName, startTime);

                        Logger.debug("CMX_CMApplication",
                                "start pkgName:" + pkgName + ", proc:" + procName + " start time:" + startTime);

                        HashMap<String, String> maps = new HashMap<String, String>();
                        maps.put("app_name", pkgName);
                        maps.put("app_process", procName);
                        // action "1" with survival_time "0" marks a start event.
                        maps.put("action", "1");
                        maps.put("survival_time", "0");
                        Statistics.report("multiapplock_subaccount_survival", maps);
                    }
                    break;
                case 102: // sandboxed app process stopped
                    String name = bundle.getString("package_name");
                    if (TextUtils.isEmpty(name)) {

                        Logger.debug("CMX_CMApplication", "cmcm_s stop name is null");
                        return;
                    }

                    String procId = "";

                    // Only a name without a colon, meaning the main process, can trigger the
                    // ClearApp broadcast, and only when the package is in the enabled cloned-app
                    // list.
                    if (name.contains(":")) {
                        int index = name.indexOf(":");
                        procId = name.substring(index + 1);
                        name = name.substring(0, index);
                    } else {
                        List<String> enabledSecondAcctApps = AppPreferences.getClonedEnabledApps();
                        if (enabledSecondAcctApps != null && enabledSecondAcctApps.contains(name)) {
                            Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
                            intent.putExtra("key_appclone_package_name", name);
                            CMApplication.this.sendBroadcast(intent);
                        }
                    }

                    int stopTime = bundle.getInt("report_time");
                    // Reads the start time case 101 saved for the same package and process, or 0
                    // when none was saved.
                    int start = AppPreferences.getAppProcLoadedTime(name, procId);
                    if (start != 0 && stopTime != 0) {
                        // Survival is the gap between the two report_time values: a start of 1000
                        // and a stop of 1600 report 600. Non-positive gaps and missing times send
                        // no report.
                        int liveTime = stopTime - start;
                        if (liveTime > 0) {

                            Logger.debug("CMX_CMApplication",
                                    "stop pkgName:" + name + ", stop time:" + stopTime + ", survival:" + liveTime);

                            HashMap<String, String> maps = new HashMap<String, String>();
                            maps.put("app_name", name);
                            maps.put("app_process", procId);
                            maps.put("action", "2");
                            maps.put("survival_time", String.valueOf(liveTime));
                            Statistics.report("multiapplock_subaccount_survival", maps);
                        }
                    }
                    break;
                case 104: // activity failed to start
                    String name1 = bundle.getString("package_name");
                    String activityName = bundle.getString("activity_name");
                    // The cast keeps only the low 8 bits, so a reported 200 becomes -56 in
                    // error_code.
                    byte error = (byte) bundle.getInt("activity_error_code");
                    String errorType = bundle.getString("activity_error_type");

                    Logger.debug("CMX_CMApplication",
                            "failed pkgName:" + name1 + ", activityName:" + activityName);

                    HashMap<String, String> maps = new HashMap<String, String>();
                    maps.put("app_name", name1);
                    maps.put("error_activity", activityName);
                    maps.put("error_code", String.valueOf(error));
                    maps.put("error_type", errorType);
                    // This is the last case; any other message code is logged above and otherwise
                    // ignored.
                    Statistics.report("multiapplock_error_info", maps);
            }
        }
    };
}
