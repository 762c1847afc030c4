/*
 * Decides when to prompt the user to turn on a configured app and when to ask for a rating, driven
 * by two event sources. The constructor registers a receiver for package install, removal and
 * replacement and, on Lollipop and later, a watcher on this app's usage-stats permission.
 * registerAppMonitors attaches an AppSwitchCallback per configured package, so leaving that app
 * for a launcher may call maybeShowGuide and then showRatingReminder. Reminder counts, last-remind
 * times and one shared cooldown timestamp live in AppPreferences under keys built from the package
 * name. destroy undoes this instance's registrations.
 */
package com.cmcm.multiaccount;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.monitor.AbstractMonitorListener;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.MonitorListener;
import com.cmcm.multiaccount.ui.dialog.AlarmDialog;
import com.cmcm.multiaccount.ui.dialog.GuideDialog;
import com.cmcm.multiaccount.ui.dialog.RateDialog;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class AppGuideManager {

    /**
     * Static and shared by all instances; each constructor call overwrites it, so getHandler
     * returns the handler of the most recently built manager.
     */
    private static Handler mainHandler;
    private final static String logTag = Logger.classTag(AppGuideManager.class);

    /**
     * Days to wait before each successive guide, indexed by the stored remind count and measured
     * from the last remind time, so a package gets at most five guides. The first entry is 0, so
     * the first guide only needs more than zero whole seconds since the last remind time.
     */
    public static final int REMIND_INTERVAL_DAYS[] = { 0, 3, 5, 7, 30 };
    private AppOpsManager appOpsManager = null;
    private AppOpsManager.OnOpChangedListener opChangedListener = null;

    public AppGuideManager(Handler mainHandler) {
        AppGuideManager.mainHandler = mainHandler;
        appMonitorCallbacks = new HashMap<String, MonitorListener>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reacts to changes of this app's usage-stats permission. When access is granted, it
            // turns on the floating window for the package stored under
            // key_app_guide_quick_switch. When access is revoked, it records a manual close and
            // shows the alarm dialog.
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    Logger.debug(logTag, "op=" + op);
                    Logger.debug(logTag, "packageName=" + packageName);
                    // Events for other ops or other packages are ignored.
                    if (android.app.AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op)
                            && SystemUtils.getAppContext().getPackageName().equals(packageName)) {
                        if (SystemUtils.hasUsageStatsPermission()) {
                            Logger.debug(logTag, "usage stat enabled");
                            String packageName2 = AppPreferences
                                    .getString("key_app_guide_quick_switch", "");
                            // Empty means no package is waiting. The key is cleared before
                            // enabling, so each stored value turns the floating window on only
                            // once.
                            if (!TextUtils.isEmpty(packageName2)) {
                                AppPreferences.putString("key_app_guide_quick_switch", "");
                                AppPreferences.setFloatWinEnabled(packageName2, true);
                            }
                        } else {
                            AppPreferences
                                    .putBoolean("key_close_switch_setting_manual", true);
                            AlarmDialog.getInstance().show(null);
                        }

                    }
                }
            };
            appOpsManager = (AppOpsManager) SystemUtils.getAppContext().getSystemService(
                    Context.APP_OPS_SERVICE);
            // The watch is limited to the usage-stats op of this app's own package. destroy stops
            // it with the same listener object.
            appOpsManager.startWatchingMode(
                    android.app.AppOpsManager.OPSTR_GET_USAGE_STATS,
                    SystemUtils.getAppContext().getPackageName(), opChangedListener);
        }

        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry the package name in a package: data URI, so without this scheme
        // the filter would match none of them.
        packageFilter.addDataScheme("package");
        // Registered on the application context rather than an activity; destroy unregisters it.
        SystemUtils.getAppContext().registerReceiver(packageReceiver, packageFilter);
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    private static String getRemindCountKey(String str) {
        return str + "_guide_remind_count";
    }

    private static String getGuideTimeKey(String str) {
        return str + "_guide_time";
    }

    /**
     * package is double opened or not
     */
    public static boolean isEnabled(String packageName) {
        return AppPreferences.isAppEnabled(packageName);
    }

    /**
     * how many times the guide has been shown for this package
     */
    public static int getRemindCount(String str) {
        // Defaults to 0 for a package never reminded. maybeShowGuide uses it as the index into
        // REMIND_INTERVAL_DAYS.
        return AppPreferences.getInt(getRemindCountKey(str), 0);
    }

    /**
     * how many reminders are left for this package
     */
    public static int getRemainingReminders(String packageName) {
        // Example: a stored count of 2 gives 5 - 2 = 3 reminders left.
        return REMIND_INTERVAL_DAYS.length - getRemindCount(packageName);
    }

    public static void setRemindCount(String str, int i) {
        AppPreferences.putInt(getRemindCountKey(str), i);
    }

    public static Long getLastRemindTime(String str) {
        // Returns 0 for a package never reminded, so the elapsed-time check in maybeShowGuide
        // passes at once.
        return AppPreferences.getLong(getGuideTimeKey(str), (long) 0);
    }

    public static void setLastRemindTime(String str, long j) {
        AppPreferences.putLong(getGuideTimeKey(str), j);
    }

    /**
     * Set on the first fresh install by the package receiver and cleared again on a real removal.
     */
    private static boolean isInstallGuideShown(String str) {
        return AppPreferences.getBoolean(str + "_guide_install", false);
    }

    private static void setInstallGuideShown(String str, boolean z) {
        AppPreferences.putBoolean(str + "_guide_install", z);
    }

    /**
     * A single timestamp shared by all packages. Any guide, from maybeShowGuide or from an
     * install, sets it, and it blocks every guide for the next 24 hours.
     */
    public static Long getShareTime() {
        return AppPreferences.getLong("APP_guide_share_time", (long) 0);
    }

    public static void setShareTime(Long l) {
        AppPreferences.putLong("APP_guide_share_time", l.longValue());
    }

    /**
     * Once true, maybeShowGuide stops guiding this package, even if it is disabled again later.
     */
    public static boolean isEnabledAtLeastOnce(String str) {
        return AppPreferences.getBoolean(str + "_guide_enabled_at_least_once", false);
    }

    public static void setEnabledAtLeastOnce(String str, boolean z) {
        AppPreferences.putBoolean(str + "_guide_enabled_at_least_once", z);
    }

    public static String getAppLabel(String packageName) {
        return SystemUtils.getAppLabel(packageName);
    }

    public static boolean isAppConfigured(String str) {
        // The package receiver ignores every package without an entry in AppManager's app map.
        if (AppManager.getInstance().getAppMap().get(str) != null) {
            return true;
        }
        return false;
    }

    /**
     * One instance per configured package, created in registerAppMonitors. Only leaving the app
     * triggers any work.
     */
    private class AppSwitchCallback extends AbstractMonitorListener {

        @Override
        public void onCurrent(String current) {
            // do nothing
        }

        @Override
        public void onEnter(String to, String from) {
            Logger.debug(logTag, "on Enter App: to: " + to + ", from: " + from);

        }

        @Override
        public void onLeave(String from, String to) {
            Logger.debug(logTag, "on Leave App: to: " + to + ", from: " + from);
            // Guides only when the user went to a launcher and the screen was not just unlocked.
            // The rating reminder is shown only if no guide appeared this time.
            if (SystemUtils.isLauncherPackage(to) && !AppPreferences.isScreenUnlockedRecently()) {
                // from is the monitored app being left. The result is true only when a guide
                // dialog was actually shown.
                boolean remindCountsOver = maybeShowGuide(from);
                if (!remindCountsOver && AppPreferences.isMinorAccountEntered()
                        && !SystemUtils.isOutsideChannelRange()) {
                    showRatingReminder();
                }
            }
            // Cleared on every leave, whatever the destination, so the flag only reflects the
            // latest visit.
            AppPreferences.setMinorAccountEntered(false);
        }
    }

    /**
     * Keyed by package name, so unregisterAppMonitors can remove exactly the listener instances
     * that were added.
     */
    private HashMap<String, MonitorListener> appMonitorCallbacks;

    public void registerAppMonitors() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        // Nothing is registered when no app monitor is available.
        if (monitor != null) {
            for (AppConfigInfo configInfo : AppManager.getInstance().getAppList()) {
                if (configInfo != null) {
                    AppSwitchCallback callback = new AppSwitchCallback();
                    monitor.addListener(configInfo.pkgName, callback);
                    // Each non-null config entry gets its own callback, and its package is added
                    // to the monitor's watch list.
                    monitor.addPackage(configInfo.pkgName);
                    appMonitorCallbacks.put(configInfo.pkgName, callback);
                    Logger.debug(logTag, "register app monitor callback success: "
                            + configInfo.pkgName);
                }
            }
        }
    }

    public void unregisterAppMonitors() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        if (monitor != null) {
            for (Map.Entry<String, MonitorListener> entry : appMonitorCallbacks.entrySet()) {
                monitor.removeListener(entry.getKey(), entry.getValue());
                Logger.debug(logTag, "unregister app monitor callback success: " + entry.getKey());
            }
            appMonitorCallbacks.clear();
        }
    }

    public static void showStartupDialog(String packageName) {
        // Skips packages that AppManager reports as private. The bundle selects dialog type 1 and
        // passes the package as call_in_app.
        if (!AppManager.getInstance().isPrivateApp(packageName)) {
            Bundle bundle = new Bundle();
            bundle.putInt("key_dialog_type", 1);
            bundle.putString("call_in_app", packageName);
            GuideDialog.getInstance().show(bundle);
            Logger.debug(logTag, "start up dialog");
        }
    }

    /**
     * Synchronized on the class, so concurrent callers cannot both pass the checks and show a
     * guide for the same interval. Checks run in order, and the first one that fails ends the call
     * with false: the package must be installed, not enabled, outside the shared 24-hour cooldown,
     * never enabled before, have reminders left, and its interval must have elapsed.
     */
    public static synchronized boolean maybeShowGuide(String packageName) {

        Logger.debug(logTag, "enter guideUserToUseMultiAccountAPP");
        Logger.debug(logTag, packageName + " enable status: " + isEnabled(packageName));
        boolean result = false;

        if (!PackageHelper.isPackageInstalled(packageName)) {
            Logger.debug(logTag, "package is not installed");
        } else if (!isEnabled(packageName)) {
            int remindCount = getRemindCount(packageName);
            Long lastRemind = getLastRemindTime(packageName);
            Long timeNow = Long.valueOf(System.currentTimeMillis());
            // 86400000 ms is 24 hours. Because the share time is global, guides for different
            // packages are spaced at least a day apart.
            if (timeNow.longValue() - getShareTime().longValue() < 86400000) {
                Logger.debug(logTag, "already pop up dialog, so return");
            } else if (isEnabledAtLeastOnce(packageName)) {
                Logger.debug(logTag,
                        "the user enabled this app at least one time, so do not pop up: "
                                + packageName);
            } else {
                Log.d(logTag, "try to remind: " + REMIND_INTERVAL_DAYS.length + ", last: "
                        + remindCount);
                if (remindCount < REMIND_INTERVAL_DAYS.length) {
                    // Compared in whole seconds after integer division. Example: remindCount 2
                    // looks up 5 days, which is 432000 seconds. A last reminder 6 days ago (518400
                    // s) passes; one 4 days ago does not.
                    if ((timeNow.longValue() - lastRemind.longValue()) / 1000 > (REMIND_INTERVAL_DAYS[remindCount]
                            * 24 * 60 * 60)) {
                        // Count, last time and shared time are all stored before the dialog opens,
                        // so the next check already sees this reminder.
                        setRemindCount(packageName, remindCount + 1);
                        setLastRemindTime(packageName, timeNow.longValue());
                        setShareTime(timeNow);
                        Log.d(logTag, "start guide dialog for: " + packageName);
                        showStartupDialog(packageName);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Two-step rating prompt. The first comes after at least 10 uses of the minor account and
     * resets that use counter. The second comes after at least 50 further uses. After it the
     * remind count is 2, and no branch matches again. Nothing happens once a rating was given or
     * while the install is new.
     */
    public void showRatingReminder() {

        Logger.debug(logTag, "pop up five star rating remind window");
        if (!AppPreferences.isFiveStarGiven() && !AppPreferences.isNewInstall()) {
            if (AppPreferences.getFiveStarRemindCount() == 0) {
                if (AppPreferences.getMinorAccountUseCount() >= 10) {
                    RateDialog.getInstance().show(null);
                    AppPreferences.setFiveStarRemindCount(AppPreferences.getFiveStarRemindCount() + 1);
                    AppPreferences.setMinorAccountUseCount(0);
                }
            } else if (AppPreferences.getFiveStarRemindCount() == 1
                    && AppPreferences.getMinorAccountUseCount() >= 50) {
                RateDialog.getInstance().show(null);
                AppPreferences.setFiveStarRemindCount(AppPreferences.getFiveStarRemindCount() + 1);
            }
        }
    }

    public static void showUsageAccessSettings(Context context) {
        // Acts only on Lollipop and later, and only while usage-stats access is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !SystemUtils.hasUsageStatsPermission()) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("cmsh_cmx_extra_instance", true);
                context.startActivity(intent);
                // Records that the usage-access screen was opened from this method.
                AppPreferences.putBoolean("key_dialog_to_usage_stat", true);
                // new Handler() binds to the calling thread's looper, so the caller needs a thread
                // with a looper. The toast is posted 300 ms after the settings activity is
                // started.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SystemUtils.showUsageGuideToast();
                    }
                }, 300L);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showNotificationListenerSettings(Context context) {
        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cmsh_cmx_extra_instance", true);
            context.startActivity(intent);
            // Same pattern as showUsageAccessSettings, but with no permission check and no
            // preference written. The toast is skipped if startActivity throws.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SystemUtils.showPermissionToast(1);
                }
            }, 300L);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks each of the three dialogs before dismissing it, so calling this with none showing
     * does nothing.
     */
    public static void dismissDialogs() {
        if (GuideDialog.getInstance().isShowing()) {
            GuideDialog.getInstance().dismiss();
        }
        if (AlarmDialog.getInstance().isShowing()) {
            AlarmDialog.getInstance().dismiss();
        }
        if (RateDialog.getInstance().isShowing()) {
            RateDialog.getInstance().dismiss();
        }
    }

    /**
     * Refreshes the launcher package list on every package event, then acts only for configured
     * packages.
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // EXTRA_REPLACING is true for the removed and added pair that accompanies an update.
            // That is why the add and remove branches skip their broadcasts and resets when it is
            // set.
            Boolean replacing = Boolean.valueOf(intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                    false));
            // For a package:com.example.app URI, the scheme-specific part is the bare package
            // name.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();

            SystemUtils.initLauncherPackages();

            if (isAppConfigured(packageName)) {
                if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    Logger.debug(logTag, "replace app: " + packageName + ": " + replacing);
                } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    Logger.debug(logTag, "install app: " + packageName + ": " + replacing);

                    if (!replacing) {
                        Intent in = new Intent("com.secondaccount.intent.action.RefreshApp");
                        in.putExtra("key_appclone_package_name", packageName);
                        SystemUtils.getAppContext().sendBroadcast(in);
                    }

                    // Sets the last remind time and the shared time but not the remind count. A
                    // later maybeShowGuide reminder at interval 0 can therefore still follow once
                    // the 24-hour cooldown has passed.
                    if (!isInstallGuideShown(packageName) && !replacing && !isEnabled(packageName)) {
                        setInstallGuideShown(packageName, true);

                        Long timeNow = Long.valueOf(System.currentTimeMillis());
                        setLastRemindTime(packageName, timeNow.longValue());
                        setShareTime(timeNow);

                        showStartupDialog(packageName);
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    Logger.debug(logTag, "remove app: " + packageName + ": " + replacing);

                    if (!replacing) {
                        // Clearing the flag lets a later reinstall show the install guide again.
                        setInstallGuideShown(packageName, false);

                        Intent in = new Intent("com.secondaccount.intent.action.ClearApp");
                        in.putExtra("key_appclone_package_name", packageName);
                        SystemUtils.getAppContext().sendBroadcast(in);
                    }
                }
            }
        }
    };

    /**
     * Undoes the constructor's receiver and op watch and the monitors added by
     * registerAppMonitors; the static handler is left as it is.
     */
    public void destroy() {
        Logger.debug(logTag, "on destroy");
        if (packageReceiver != null) {
            SystemUtils.getAppContext().unregisterReceiver(packageReceiver);
        }
        unregisterAppMonitors();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appOpsManager != null) {
            appOpsManager.stopWatchingMode(opChangedListener);
        }
    }
}
