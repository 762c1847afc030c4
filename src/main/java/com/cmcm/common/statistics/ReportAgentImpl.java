/*
 * Sends statistics events through a ReportQueue in two ways: ad hoc events with caller parameters
 * go out at once, while periodic events are built on one worker thread. Periodic work runs as
 * Handler messages. Message what 1 carries an event name, is checked to see whether it is due, and
 * then re-posts itself. Message what 2 drives the service report every 6 hours and after network
 * changes. Whether a report is due is decided by shouldReport from timestamps in the
 * "__cm_agent_config" preferences, while per-app counters and flags live in one preferences file
 * named after each cloned package. start must run before anything is posted, because handler,
 * reporter and configPrefs stay null until then.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.support.NetUtils2;
import com.cmcm.support.ReportConfigs;
import com.cmcm.support.ReportEvent;
import com.cmcm.support.ReportProvider;
import com.cmcm.support.ReportQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Registered as a network listener by start, so that regaining connectivity can schedule a service
 * report.
 */
class ReportAgentImpl implements ConnectionChangedReceiver.NetworkListener {
    private ReportQueue reporter;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Reassigned inside loops to the preferences file of whichever cloned package is being
     * processed; it carries nothing from one call to the next.
     */
    private SharedPreferences appPrefs;
    /**
     * Agent-wide store for last-report timestamps and per-package login counts, opened with
     * MODE_MULTI_PROCESS like every preferences file used here.
     */
    private SharedPreferences configPrefs;

    private StatisticsCallback config;
    /**
     * Refilled from the sandbox's installed packages by each periodic report before it loops.
     */
    private List<String> packageNames;

    ReportAgentImpl(StatisticsCallback config) {
        this.config = config;
    }

    /**
     * Order matters: configPrefs, handler and reporter must exist before the listener is
     * registered, because a network change posts to handler and that work reads configPrefs and
     * reporter.
     */
    void start() {
        Context context = config.getContext();
        configPrefs = context.getSharedPreferences("__cm_agent_config", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        initHandler();
        initReporter(context, config.isDebug(), config.getAppId());
        ConnectionChangedReceiver.registerNetworkListener(this);
    }

    /**
     * Only detaches the network listener; the worker thread and any queued messages remain, so
     * reports already scheduled still run.
     */
    void stop() {
        ConnectionChangedReceiver.unregisterNetworkListener(this);
    }

    private void initHandler() {
        // Periodic reports run one at a time on this single thread; reportEvent does not use it
        // and runs on the caller's thread.
        workerThread = new HandlerThread("ActiveReporter");
        workerThread.start();
        handler = new ReportHandler(workerThread.getLooper());
    }

    private void initReporter(Context context, boolean debug, String appId) {
        ReportProvider provider = new ReportConfig(context, debug, appId);
        reporter = new ReportQueue();
        reporter.configure(provider);
    }

    /**
     * Handles what 1 (an event name in obj) and what 2 (the service report) on the worker thread;
     * both re-post themselves, which forms repeating cycles.
     */
    private class ReportHandler extends Handler {
        ReportHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    String event = (String) msg.obj;
                    reportIfDue(event);
                    // The same event is posted again to be checked later: every 7 days for the
                    // weekly login event, every 6 hours for func_active, and daily for any other
                    // name. postReport removes no earlier what-1 messages, so each call adds
                    // another repeating cycle for that event.
                    Message next = Message.obtain(handler, msg.what, event);
                    int delay;
                    if (event.equals("multiapplock_account_login_week")) {
                        delay = 7 * 86400000;
                    } else if (event.equals("multiapplock_func_active")) {
                        delay = 6 * 3600000;
                    } else {
                        delay = 86400000;
                    }
                    sendMessageDelayed(next, delay);
                }
                break;
                case 2: {
                    // Dropping pending what-2 messages keeps a single service cycle alive, whether
                    // this message came from the delayed re-post, triggerServiceReport or a
                    // network change.
                    removeMessages(msg.what);
                    reportService();
                    Message next = Message.obtain(handler, msg.what);
                    sendMessageDelayed(next, 6 * 3600000);
                }
                break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Ad hoc events are sent immediately and only at level ALL; at ACTIVE or NONE they are
     * dropped.
     */
    void reportEvent(String event, Map<String, String> params) {
        if (config.getReportLevel() == ReportLevel.ALL) {
            ReportEvent report = new ReportEvent(reporter, event);
            report.putAll(params);
            report.send();
        }
    }

    void postReport(String event) {
        // Hands the event name to the worker thread as what 1; the due check and every later
        // repeat happen there.
        Message msg = Message.obtain(handler, 1, event);
        msg.sendToTarget();
    }

    /**
     * Maps the event to its timestamp key in configPrefs and reports it if shouldReport allows. A
     * name outside the four known events keeps the empty key, which shouldReport handles with the
     * daily rule, and recordAndReport then does nothing for it.
     */
    private void reportIfDue(String event) {
        if (config.getReportLevel() == ReportLevel.NONE) {
            return;
        }

        final long curr = System.currentTimeMillis();
        String spName = "";
        switch (event) {
            case "multiapplock_func_active": {
                spName = "main_last_report";
            }
            break;
            case "multiapplock_app_active": {
                spName = "app_last_report";
            }
            break;
            case "multiapplock_account_login_week": {
                spName = "weekly_last_report";
            }
            break;
            case "multiapplock_notificationbar_active": {
                spName = "notbar_last_report";
            }
            break;
        }

        if (shouldReport(spName, curr, 0)) {
            recordAndReport(event, curr, spName);
        }
    }

    /**
     * The timestamp is stored before the report is built, so the period counts as reported even if
     * building it throws. The app-active event stores nothing here, because its timing is kept per
     * package inside reportAppActive.
     */
    private void recordAndReport(String event, long curr, String spName) {
        ReportEvent report = new ReportEvent(reporter, event);
        switch (event) {
            case "multiapplock_func_active":
                configPrefs.edit().putLong(spName, curr).commit();
                reportDeviceStatus(report);
                break;
            case "multiapplock_app_active":
                reportAppActive(report, curr);
                break;
            case "multiapplock_account_login_week":
                configPrefs.edit().putLong(spName, curr).commit();
                reportLogin(report);
                break;
            case "multiapplock_notificationbar_active":
                configPrefs.edit().putLong(spName, curr).commit();
                reportNotificationBar(report);
                break;
            default:
                break;
        }
    }

    /**
     * Builds one device summary from SIM state, cloned-package account counts and feature flags,
     * sends it, and then resets several flags so the next summary reflects only later activity.
     */
    private void reportDeviceStatus(ReportEvent report) {
        byte simNum = 1, simActive = 0;

        Context ctx = config.getContext();
        TelephonyManager tmgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // getPhoneCount and getSimState(int) are looked up by reflection. If a lookup or call
            // throws, simNum and simActive keep their starting values of 1 and 0, or whatever was
            // counted before the failure.
            Class tmClass = Class.forName("android.telephony.TelephonyManager");
            Method m = tmClass.getMethod("getSimState", int.class);
            Integer count = ((Integer) tmClass.getMethod("getPhoneCount").invoke(tmgr));
            for (int slot = 0; slot < count; slot++) {
                Integer state = (Integer) m.invoke(tmgr, slot);
                if (state == TelephonyManager.SIM_STATE_READY) {//SIM_STATE_READY
                    simActive++;
                }
            }

            // Example: two slots with one ready SIM give simNum 2 and simActive 1. Any slot count
            // other than 2 leaves simNum at 1, and zero ready slots is sent as simActive 3.
            simNum = (count == 2 ? (byte) 2 : simNum);
            simActive = (simActive == 0 ? 3 : simActive);

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }

        // accountNum starts at 1 and becomes the largest account list size found; accountState
        // becomes 1 once any package has exactly two accounts and is 2 otherwise.
        int sum = 0, accountNum = 1;
        int accountState = 2; //账户情况
        boolean minorAccount = false;

        packageNames = getClonedPackages();

        for (String packageName : packageNames) {
            List<?> accountInfos = AccountHelper.getAccountInfos(packageName);
            if (accountInfos.size() == 2) {
                minorAccount = true;
                accountState = 1;
            }
            accountNum = Math.max(accountNum, accountInfos.size());

            appPrefs = ctx.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            // sum adds each package's enabled counter; for example, three packages storing 1, 0
            // and 1 give app_enable_num 2.
            int enableNum = appPrefs.getInt("enabled", 0);
            sum += enableNum;
        }

        byte enableState = (byte) (AppPreferences.isCloneFeatureEnabled() ? 1 : 2);
        byte appState = (byte) (AppPreferences.isMinorAccountUsed() ? 1 : 2);

        // When both flags read 2 but some package has two accounts, both states are reported as 1.
        if (enableState == 2 && appState == 2 && minorAccount) {
            appState = 1;
            enableState = 1;
        }

        report.put("sim_num", simNum);
        report.put("sim_active", simActive);
        report.put("enable_state", enableState);
        report.put("app_enable_num", sum);
        report.put("account_state", (byte) accountState);
        report.put("account_num", accountNum);
        report.put("use_state", appState);
        report.send();

        // After sending, a package whose enabled and disabled counters are both 1 has both reset
        // to 0.
        for (String packageName : packageNames) {
            appPrefs = ctx.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            int enableNum = appPrefs.getInt("enabled", 0);
            int disableNum = appPrefs.getInt("disabled", 0);
            if (enableNum == 1 && disableNum == 1) {
                appPrefs.edit().putInt("enabled", 0).putInt("disabled", 0).commit();
            }
        }

        // The minor-account flag is cleared every time, and the clone-feature flag only when no
        // cloned app is enabled, so the next summary starts from fresh values.
        AppPreferences.setMinorAccountUsed(false);
        if (AppPreferences.getClonedEnabledApps().size() == 0) {
            AppPreferences.setCloneFeatureEnabled(false);
        }
    }

    /**
     * Sends one report per cloned package whose enabled counter is exactly 1 and whose own
     * last_time is due under the daily rule; the same report object is filled with new values and
     * sent each time.
     */
    private void reportAppActive(ReportEvent report, long curr) {
        Context ctx = config.getContext();
        SharedPreferences pref;

        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;

        packageNames = getClonedPackages();
        for (String packageName : packageNames) {
            pref = ctx.getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            if (pref.getInt("enabled", 0) != 1) {
                continue;
            }
            // Passing the package's stored last_time makes shouldReport use it; when that value is
            // 0, shouldReport falls back to a last_time key in configPrefs instead.
            if (!shouldReport("last_time", curr, pref.getLong("last_time", 0))) {
                continue;
            }

            pi = null;
            try {
                pi = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("CMAgentImpl:", "getPackageInfo fo " + packageName + " failed!");
            }

            if (pi != null) {
                // last_time is updated only when package info was found, so a package the package
                // manager cannot find is checked again on the next run.
                pref.edit().putLong("last_time", curr).commit();

                Log.i("CMAgentImpl:", "_appActive : " + packageName + " ver: " + pi.versionName);
                List<?> accountInfos = AccountHelper.getAccountInfos(packageName);
                // Any package with more than one account is reported as 2.
                int accountNum = accountInfos.size() > 1 ? 2 : 1;
                report.put("support_app", packageName);
                report.put("app_ver", pi.versionName == null ? "0.0.0" : pi.versionName);
                report.put("account_num", accountNum);
                report.send();
            }
        }
    }

    /**
     * For each cloned package, sends the login count kept in configPrefs under the package name,
     * resets that count to 0, and clears the package's whole preferences file, including its
     * enabled, disabled, last_time and notbar values.
     */
    private void reportLogin(ReportEvent report) {
        packageNames = getClonedPackages();
        for (String packageName : packageNames) {
            report.put("login_app_type", packageName);
            //用户登录各个多开类型
            int count = configPrefs.getInt(packageName, 0);
            report.put("login_account_num", count);
            report.send();
            configPrefs.edit().putInt(packageName, 0).commit();
            appPrefs = config.getContext().getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            appPrefs.edit().clear().commit();
        }
        InfocService.refreshAccounts();
    }

    private void reportNotificationBar(ReportEvent report) {
        packageNames = getClonedPackages();
        for (String packageName : packageNames) {
            appPrefs = config.getContext().getSharedPreferences(packageName, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            boolean disabled = appPrefs.getBoolean("notbar", false);
            // A package is reported if its notbar flag is true, or if both its own and the global
            // notify-bar settings are enabled, since && binds before ||; the notbar flag is reset
            // to false after each such report.
            if (disabled || AppPreferences.isNotifyBarEnabled(packageName) && AppPreferences.isAllAppsNotifyBarEnabled()) {
                report.put("app_name", packageName);
                report.send();
                appPrefs.edit().putBoolean("notbar", false).commit();
            }
        }
    }

    /**
     * Posts an immediate what 2 from any thread; the handler then drops any other pending what-2
     * messages.
     */
    void triggerServiceReport() {
        Message.obtain(handler, 2).sendToTarget();
    }

    /**
     * Runs at ACTIVE or ALL. The install report is sent at most once per 6-hour window under
     * shouldReport's rule, and the timestamp is written only after sending.
     */
    private void reportService() {
        if (config.getReportLevel() == ReportLevel.NONE) {
            return;
        }
        final long curr = System.currentTimeMillis();

        if (shouldReport("service_last_report", curr, 0)) {
            reportInstallInfo();
            configPrefs.edit().putLong("service_last_report", curr).commit();
        }
    }

    private void reportInstallInfo() {
        ReportEvent report = new ReportEvent(reporter, "multiapplock_active");

        Context ctx = config.getContext();
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = null;
        byte netState;

        try {
            pi = pm.getPackageInfo("com.cmcm.multiaccount", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CMAgentImpl:", "getPackageInfo com.cmcm.multiaccount failed!");
        }

        // net_state is 2 on Wi-Fi, 1 on any other connection and 0 when offline.
        if (NetUtils2.isWifiConnected(ctx)) {
            netState = 2;
        } else if (NetUtils2.isNetworkConnected(ctx)) {
            netState = 1;
        } else {
            netState = 0;
        }

        // survival is whole days since first install, so an install 3.5 days ago gives 3. Without
        // package info, firstInstallTime is 0, so survival counts days since the epoch and
        // installtime is 0; a negative result is raised to 0.
        long firstInstallTime = pi != null ? pi.firstInstallTime : 0;
        Short survival = (short) ((System.currentTimeMillis() - firstInstallTime) / 86400000L);
        survival = survival < 0 ? 0 : survival;
        // This runs while a what-2 message is handled, after pending what-2 messages were removed,
        // so it queues a new immediate what 2. By the time that message runs, service_last_report
        // holds the new time and shouldReport normally declines.
        Statistics.reportNow();

        report.put("survival", survival);
        // Both times are sent as seconds since the epoch, cast to int.
        report.put("activetime", (int) (System.currentTimeMillis() / 1000));
        report.put("installtime", (int) (firstInstallTime / 1000));
        report.put("net_state", netState);
        report.send();
    }

    @Override
    public void NetworkChangeNotify(int state) {
        // Any connected state schedules a service report 10 seconds later unless a what-2 message
        // is already pending, so several quick changes collapse into one report.
        if (state != ConnectionChangedReceiver.NETWORK_TYPE_NONE) {
            if (!handler.hasMessages(2)) {//网络类型改变，上报一次
                handler.sendEmptyMessageDelayed(2, 10 * 1000);
            }
        }
    }

    /**
     * Decides whether a report keyed by sharedKey is due; a last of 0 means the time is read from
     * configPrefs under sharedKey. The weekly key is due when never sent or after at least 7 days.
     * app_last_report is always due. service_last_report and main_last_report use a 6-hour
     * interval, and every other key a 1-day interval.
     */
    private boolean shouldReport(String sharedKey, long curr, long last) {
        long lastTime = last == 0 ? configPrefs.getLong(sharedKey, 0) : last;
        boolean shouldReport = false;
        if (sharedKey.equals("weekly_last_report")) {
            if (lastTime == 0 || curr - lastTime >= 7 * 24 * 3600 * 1000) {
                shouldReport = true;
            }
        } else if (sharedKey.equals("app_last_report")) {
            shouldReport = true;
        } else {
            int interval;
            if (sharedKey.equals("service_last_report")
                    || sharedKey.equals("main_last_report")) {
                interval = 6 * 3600 * 1000;
            } else {
                interval = 86400000;
            }
            shouldReport = true;
            // within the interval, only report again once the day of month has changed
            if (lastTime != 0 && curr - lastTime < interval) {
                // Example with 6 hours: last at 23:00 and now 01:00 the next day is only 2 hours
                // apart but a new day, so it is due; last at 09:00 and now 13:00 on the same day
                // is not.
                Calendar now = Calendar.getInstance();
                int today = now.get(Calendar.DAY_OF_MONTH);
                now.setTimeInMillis(lastTime);
                shouldReport = (today != now.get(Calendar.DAY_OF_MONTH));
            }
        }
        return shouldReport;
    }

    /**
     * Returns the sandbox's installed package names, or an empty list when the lookup returns null
     * or throws RemoteException, in which case callers' loops do nothing.
     */
    private static List<String> getClonedPackages() {
        List<String> clonedPackages = new ArrayList<>();
        try {
            List<PackageInfo> cloned = SandboxPackageManager.getInstance().getInstalledPackages(0);
            if (cloned != null) {
                for (PackageInfo pInfo : cloned) {
                    Logger.debug("CMAgentImpl:", "app in cloned list: " + pInfo.packageName);
                    clonedPackages.add(pInfo.packageName);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return clonedPackages;
    }

    /**
     * Passes the context, debug flag and app id to ReportQueue; getConfig creates a new
     * ConfigProvider on each call.
     */
    private class ReportConfig implements ReportProvider {
        private Context context;
        private String packageName;
        private boolean debug;

        ReportConfig(Context context, boolean debug, String appId) {
            this.context = context;
            this.debug = debug;
            this.packageName = appId;
        }

        @Override
        public String getAppId() {
            return packageName;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public Boolean isDebug() {
            return debug;
        }

        @Override
        public ReportConfigs.Config getConfig() {
            return new ConfigProvider();
        }
    }
}
