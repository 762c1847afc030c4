/*
 * Turns plugin package events (install, uninstall, install failure, a delayed package check and
 * activity errors) into Bundle-backed Messages and posts them to one static Handler. Every report
 * method returns without sending while no handler is set, so setHandler must run before any report
 * goes out. Each Bundle carries the package name and a report time in whole seconds, and the
 * message's what value tells the kinds apart. Activity errors do not build a new Bundle: they
 * reuse one stored earlier under an ActivityKey, send it, then drop it from the pending map.
 */
package com.cmcm.sandbox.report;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PluginReporter {

    private static Handler handler;

    // Install result codes mapped to readable reasons
    private static Map<Integer, String> errorReasons = new HashMap<Integer, String>();
    static {
        // Lookups for codes not listed here return null, so reportFailure then stores a null
        // reason string.
        errorReasons.put(-110, "INTERNAL_ERROR");
        errorReasons.put(-2, "INVALID_APK");
        errorReasons.put(-100001, "NO_REQUESTED_PERMISSION");
        errorReasons.put(-1, "ALREADY_EXISTS");
        errorReasons.put(1, "INSTALL_SUCCEEDED");
    }

    /**
     * Equality and hash depend only on requestId and requestType, so a freshly built key finds a
     * Bundle stored under any equal key.
     */
    public static class ActivityKey {
        public int requestId;
        public int requestType;

        public ActivityKey(int requestId, int requestType) {
            this.requestId = requestId;
            this.requestType = requestType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ActivityKey that = (ActivityKey) o;

            return requestId == that.requestId
                && requestType == that.requestType;

        }

        @Override
        public int hashCode() {
            int result = requestId;
            // Example: requestId 5 and requestType 100 give 31 * 5 + 100 = 255.
            result = 31 * result + requestType;
            return result;
        }
    }

    /**
     * Holds Bundles waiting for a later activity error report, keyed by request id and type.
     */
    private static Map<ActivityKey, Bundle> pendingBundles = new HashMap<ActivityKey, Bundle>();

    private static Message createMessage(int action, Bundle data) {
        // Message.obtain may hand back a recycled Message from the global pool rather than
        // allocating a new one.
        Message message = Message.obtain();
        message.what = action;
        message.setData(data);
        return message;
    }

    public static void reportInstalled(String packageName) {
        if (handler == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("package_name", packageName);
        data.putInt("action", 0x1);
        // Milliseconds are divided by 1000 before the int cast, so 12,345 ms becomes 12.
        data.putInt("report_time", (int)(System.currentTimeMillis() / 1000L));
        Message message = createMessage(101, data);
        Logger.log("PluginReportHelper", "send msg : " + message);
        handler.sendMessage(message);
    }

    public static void reportUninstalled(String packageName) {
        if (handler == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("package_name", packageName);
        data.putInt("action", 0x2);
        data.putInt("report_time", (int)(System.currentTimeMillis() / 1000L));
        Message message = createMessage(102, data);
        Logger.log("PluginReportHelper", "send msg : " + message);
        handler.sendMessage(message);
    }

    public static void reportFailure(String packageName, int reason) {
        if (handler == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("package_name", packageName);
        // Unlike install and uninstall, the action field here holds the raw failure code itself.
        data.putInt("action", reason);
        data.putString("reason", errorReasons.get(reason));
        data.putInt("report_time", (int)(System.currentTimeMillis() / 1000L));
        Message message = createMessage(103, data);
        Logger.log("PluginReportHelper", "send msg : " + message);
        handler.sendMessage(message);
    }

    public static void reportPackageEvent(final String packageName) {
        // Each call creates its own Timer, and the check runs about 100 ms later on that Timer's
        // thread, not the caller's.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (handler == null) {
                    return;
                }
                // Sends only when the package is not installed in the sandbox and
                // SandboxHelper.isOtherAppOnTop() returns true.
                if (SandboxPackageManager.getInstance().isPackageInstalled(packageName)) {
                    return;
                }
                if (!SandboxHelper.isOtherAppOnTop()) {
                    return;
                }

                Bundle data = new Bundle();
                data.putString("package_name", packageName);
                data.putInt("report_time", (int)(System.currentTimeMillis() / 1000L));
                Message message = createMessage(100, data);
                Logger.log("PluginReportHelper", "send message : " + message.toString());
                handler.sendMessage(message);
            }
        }, 100);
    }

    public static void reportActivityError(int requestId) {
        if (handler == null) {
            return;
        }
        // The type is fixed at 100, so only Bundles stored with requestType 100 can be reported
        // here.
        ActivityKey key = new ActivityKey(requestId, 100);
        Bundle data = getPendingBundle(key);
        if (data == null) {
            return;
        }
        // These fields are written into the stored Bundle itself, which is then removed from the
        // map only after sending.
        data.putString("activity_error_type", "UNKNOWN");
        data.putInt("activity_error_code", 1);
        Message message = createMessage(104, data);
        handler.sendMessage(message);
        removePendingBundle(key);
    }

    /**
     * Passing null turns every report method into a no-op.
     */
    public static void setHandler(Handler handler) {
        PluginReporter.handler = handler;
    }

    public static Bundle getPendingBundle(ActivityKey key) {
        return pendingBundles.get(key);
    }

    public static synchronized void putPendingBundle(ActivityKey key, Bundle bundle) {
        pendingBundles.put(key, bundle);
    }

    public static synchronized void removePendingBundle(ActivityKey key) {
        pendingBundles.remove(key);
    }
}
