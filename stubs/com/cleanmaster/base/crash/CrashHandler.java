package com.cleanmaster.base.crash;

import android.content.Context;

import com.cleanmaster.base.crash.util.system.CrashSystemConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stand-in for the crash library's handler (the library can't be had). register makes it the
 * default uncaught-exception handler: for each crash that the dependence doesn't ignore it writes
 * a crash record (the app, the thread and the stack trace) into the dependence's dump folder, then
 * lets the dependence end the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private static BaseCrashDependence dependence;
    private Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    public static void setDependence(BaseCrashDependence crashDependence) {
        dependence = crashDependence;
    }

    public void register(Context context) {
        this.context = context;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StackTraceElement[] trace = ex.getStackTrace();
        if (dependence.shouldIgnoreCrash(context, trace.length > 0 ? trace[0].getClassName() : "",
                trace.length > 0 ? trace[0].getMethodName() : "")) {
            return;
        }
        long now = System.currentTimeMillis();
        dependence.setRecentCrashTime(now);
        if (dependence.isReportEnabled() && dependence.shouldReport(context)) {
            dependence.onReportStart();
            File dir = new File(dependence.getCrashDumpDir());
            dir.mkdirs();
            try {
                PrintWriter out = new PrintWriter(new FileWriter(
                        new File(dir, dependence.getCrashFilePrefix() + "_" + now + ".txt")));
                out.println(dependence.getCrashTag() + " product=" + CrashSystemConfig.getProductId()
                        + "/" + dependence.getProductCode() + " package=" + dependence.getAppPackageName()
                        + " version=" + dependence.getVersionName() + "(" + dependence.getAppVersionCode()
                        + ") channel=" + dependence.getChannelId() + " up="
                        + (now - dependence.getAppStartTime()) + "ms thread=" + thread.getName());
                ex.printStackTrace(out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dependence.onFinishReport();
        }
        dependence.exitProcess();
    }
}
