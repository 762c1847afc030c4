/*
 * Runs in the background and ties per-package monitors to overlay windows: it shows an account
 * panel when a cloned app is opened from the launcher, a lock window when a locked app is entered,
 * and it force-stops browsers after a delay. Monitor listeners never touch the UI themselves; they
 * post message codes to mainHandler, whose handleMessage does all showing, hiding and
 * force-stopping. onCreate must run first, since it builds the handler and the listener maps and
 * registers the broadcast receivers. onStartCommand then starts every monitor once and applies one
 * add or remove request per intent to the shared lists monitoredApps and applockApps. Turning the
 * screen off stops app and lock monitoring and turning it on restarts them, which rebuilds their
 * listeners.
 */
package com.cmcm.multiaccount.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.monitor.AbstractMonitorListener;
import com.cmcm.multiaccount.monitor.AccountEventAdapter;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.monitor.AppLockAdapter;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.MonitorListener;
import com.cmcm.multiaccount.monitor.ScreenMonitorListener;
import com.cmcm.multiaccount.notification.NotificationHelper;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.dialog.AccountPanel;
import com.cmcm.multiaccount.ui.dialog.AccountPanelManager;
import com.cmcm.multiaccount.ui.dialog.AppLockWindow;
import com.cmcm.multiaccount.ui.dialog.AppLockWindowManager;
import com.cmcm.multiaccount.upgrade.cloud.ScheduleTask;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.AppRecommendationManager;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SecondaryAccountService extends Service {
    /**
     * Read once when the class loads; every Log.d call below sits behind this flag, so release
     * builds skip the string building as well.
     */
    private static final boolean DEBUG = Logger.debugEnabled;

    /**
     * Codes for mainHandler: listeners send these instead of calling the UI, so that showing,
     * hiding and force-stopping run on the handler's thread.
     */
    private final static int MSG_SHOW_TAB_SELECTION_UI = 1;
    private final static int MSG_DISMISS_TAB_SELECTION_UI = 2;
    private final static int MSG_CLOSE_BROWSERS = 3;
    private final static int MSG_SHOW_APP_LOCK_UI = 4;
    private final static int MSG_DISMISS_APP_LOCK_UI = 5;

    /**
     * 监听前台界面变化，目前主要显示card和关闭card
     */
    private List<String> monitoredApps;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread running onCreate, which for a Service is the main thread.
     */
    private Handler mainHandler;

    private NotificationHelper notificationManager = null;
    private AppGuideManager multiAccountManager = null;

    /**
     * 账号和APP管理需要用到的monitor
     */
    private HashMap<String, MonitorListener> appMonitors;

    /**
     * 账号锁锁定的App
     */
    private List<String> applockApps;



    /**
     * 锁屏、解锁相关的事件
     */
    private HashMap<String, MonitorListener> screenMonitors;

    /**
     * One lock listener per package name; registerAppLockMonitor only builds a listener when no
     * entry exists, and stopAppLockMonitor clears the map.
     */
    private HashMap<String, MonitorListener> appLockMonitors;
    private AppLockWindowManager appMaskManager;

    /**
     * Last lock window that was shown; the home-key receiver and screen-off listener read it to
     * hide whatever is on screen.
     */
    private AppLockWindow appLockUi;

    /**
     * Last account panel that was shown; used the same way as appLockUi.
     */
    private AccountPanel accountSelectionUi;
    private AccountPanelManager maskLayerManager;

    /**
     * Written by the rescan thread in onStartCommand with the sandbox's installed-package list.
     */
    private List<PackageInfo> installedPackages;
    /**
     * Set after the first onStartCommand, so startMonitors runs once per service instance, however
     * many intents arrive.
     */
    private boolean monitorsStarted;
    private String foregroundPackage;

    /**
     * Returning null means the service cannot be bound; callers drive it only through startService
     * intents and their extras.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Applied before any panel or lock window is built, so their text uses the language chosen
        // in the app.
        LanguageActivity.applyLocale(this, false);

        // Both managers cache windows by package name, so each package's window is built once and
        // then reused by the handler.
        maskLayerManager = AccountPanelManager.getInstance();
        appMaskManager = AppLockWindowManager.getInstance();
        appMonitors = new HashMap<String, MonitorListener>();
        screenMonitors = new HashMap<String, MonitorListener>();
        appLockMonitors = new HashMap<String, MonitorListener>();
        mainHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_TAB_SELECTION_UI: {
                        String targetPackageName = (String) msg.obj;
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "showing account selection UI " +
                                    "for " + targetPackageName + "...");
                        }
                        // Reuses the cached panel for this package; a new one is created and
                        // cached only the first time the package needs it.
                        AccountPanel ui = maskLayerManager.get(targetPackageName);
                        if (ui == null) {
                            ui = new AccountPanel(targetPackageName, mainHandler);
                            maskLayerManager.put(targetPackageName, ui);
                        }
                        // Accounts are reloaded on every show, so a reused panel lists the
                        // accounts as they are now.
                        ui.setupAccounts();
                        ui.show();
                        // Stored after show so the home-key and screen-off handlers can hide this
                        // panel later.
                        accountSelectionUi = ui;
                        break;
                    }
                    case MSG_SHOW_APP_LOCK_UI: {
                        String appLockPackageName = (String) msg.obj;
                        AppLockWindow appLockMaskUi = appMaskManager.get(appLockPackageName);
                        if (appLockMaskUi == null) {
                            appLockMaskUi = new AppLockWindow(appLockPackageName, mainHandler);
                            appMaskManager.put(appLockPackageName, appLockMaskUi);
                        }
                        appLockMaskUi.show();
                        appLockUi = appLockMaskUi;
                        break;
                    }
                    case MSG_DISMISS_TAB_SELECTION_UI: {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "dismissing account selection UI...");
                        }
                        // Walks the cloned apps, hides the first panel that is showing and stops
                        // there, so at most one panel is hidden per message; it also clears
                        // key_jump_from_cmx.
                        for (String key : AppPreferences.getClonedEnabledApps()) {
                            AccountPanel ui = maskLayerManager.get(key);
                            if (ui != null && ui.isShowing()) {
                                ui.hide();
                                AppPreferences.putBoolean("key_jump_from_cmx", false);
                                break;
                            }
                        }
                        break;
                    }
                    // Force-stops the browser package given as msg.obj through the sandbox package
                    // manager; a null or empty name does nothing and a RemoteException is only
                    // printed.
                    case MSG_CLOSE_BROWSERS: {
                        try {
                            String browserPackage = (String) msg.obj;
                            if (!TextUtils.isEmpty(browserPackage)){
                                SandboxPackageManager.getInstance().forceStopPackage(browserPackage);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case MSG_DISMISS_APP_LOCK_UI: {
                        // Same pattern as the account panel case, but over private apps: empty
                        // names are skipped and only the first showing lock window is hidden.
                        for (String appLockPackage : AppPreferences.getEnabledPrivateApps()) {
                            if (TextUtils.isEmpty(appLockPackage)) {
                                continue;
                            }
                            AppLockWindow maskUi = appMaskManager.get(appLockPackage);
                            if (maskUi != null && maskUi.isShowing()) {
                                maskUi.hide();
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        };
        notificationManager = new NotificationHelper(mainHandler);
        multiAccountManager = new AppGuideManager(mainHandler);
        // A synchronized list because the rescan thread in onStartCommand adds to it while
        // listeners and intents read it; both lists start as copies of the stored preferences.
        monitoredApps = Collections.synchronizedList(new ArrayList<>(AppPreferences.getClonedEnabledApps()));
        applockApps = new ArrayList<>(AppPreferences.getEnabledPrivateApps());
        // Receivers are registered before the monitors start in onStartCommand.
        registerCloseDialogsReceiver();
        // Loads the launcher package set that the app listener's onEnter checks through
        // SystemUtils.isLauncherPackage; onCreate completes before any onStartCommand, so the set
        // exists before any listener runs.
        SystemUtils.initLauncherPackages();
        registerPluginReceiver();
        registerAddAccountReceiver();
        if (SystemUtils.isOutsideChannelRange()) {
            startService(new Intent(this, UpgradeService.class));
        }
        // When either condition holds the service is put in the foreground and BootstrapService is
        // started; otherwise any foreground state is dropped and its notification removed.
        if(SystemUtils.isOutsideChannelRange() || AppRecommendationManager.shouldRunInForeground()){
            BootstrapService.startInForeground(this);
            startService(new Intent(this, BootstrapService.class));
        }else{
            stopForeground(true);
        }
        ScheduleTask.getInstance().start();
    }

    /**
     * Only the first matching extra is acted on, checked in this order: add app, remove app, add
     * lock, remove lock, locale_changed, shortcut_added. An add request for a package already in
     * the list falls through to the next check. For example, an intent whose
     * add_app_monitor_target is already monitored and that has no other extras falls through to
     * the installed-package rescan. A null intent, which START_STICKY restarts deliver, only
     * starts the monitors.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!monitorsStarted) {
            startMonitors();
            monitorsStarted = true;
        }

        if (null != intent) {
            String appMonitorName = intent.getStringExtra("add_app_monitor_target");
            // The contains check is repeated inside the lock because the rescan thread can add the
            // same name between the first check and the add.
            if (appMonitorName != null && !monitoredApps.contains(appMonitorName)) {
                synchronized (monitoredApps) {
                    if (!monitoredApps.contains(appMonitorName)) {
                        monitoredApps.add(appMonitorName);
                    }
                }
                // Called outside the list lock; addAppMonitor takes the service lock itself.
                addAppMonitor(appMonitorName);
            } else {
                String stopMonitor = intent.getStringExtra("remove_app_monitor_target");
                if (stopMonitor != null) {
                    // Both the list entry and the monitor registration are removed, so the package
                    // gets neither a panel nor an entry in the monitor.
                    monitoredApps.remove(stopMonitor);
                    removeAppMonitor(stopMonitor);
                } else {
                    String appLockMonitor = intent.getStringExtra("add_applock_monitor_target");
                    if (appLockMonitor != null && !applockApps.contains(appLockMonitor)) {
                        applockApps.add(appLockMonitor);
                        addAppLockMonitor(appLockMonitor);
                        // Lock apps also get a screen listener, so screen-off hides their windows
                        // and stops lock monitoring.
                        registerScreenMonitor(appLockMonitor);
                    } else {
                        String stopAppLockMonitor = intent.getStringExtra
                                ("remove_applock_monitor_target");
                        if (stopAppLockMonitor != null) {
                            applockApps.remove(stopAppLockMonitor);
                            removeAppLockMonitor(stopAppLockMonitor);
                            unregisterScreenMonitor(stopAppLockMonitor);
                        } else {
                            boolean localeChanged = intent.getBooleanExtra("locale_changed",
                                    false);
                            if (localeChanged) {
                                // Lets the panel manager refresh its cached panels for the new
                                // locale.
                                maskLayerManager.onLocaleChanged();
                            } else {
                                String name = intent.getStringExtra("shortcut_added");
                                // An intent with none of the extras above and no shortcut_added
                                // name starts a background rescan of the apps installed in the
                                // sandbox; an intent carrying shortcut_added does nothing further.
                                if (null == name) {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Waits up to 3 × 300 ms = 900 ms for the sandbox to
                                                // connect, then queries anyway; if it is still not
                                                // connected the query may throw RemoteException,
                                                // which is only printed.
                                                int tryTime = 3;
                                                while (!SandboxPackageManager.getInstance().isConnected() && tryTime > 0) {
                                                    if (DEBUG) {
                                                        Log.d("SecondaryAccountService", "PluginManagerService not connected, wait for a while...");
                                                    }
                                                    Thread.sleep(300);
                                                    tryTime--;
                                                }
                                                installedPackages = SandboxPackageManager.getInstance().getInstalledPackages(0);
                                                if (installedPackages != null) {
                                                    for (PackageInfo info : installedPackages) {
                                                        // Only enabled apps that are not private are added;
                                                        // private apps go through the lock path and get no
                                                        // account panel.
                                                        if (AppPreferences.isAppEnabled(info.packageName) && !AppManager.getInstance().isPrivateApp(info.packageName)) {
                                                            synchronized (monitoredApps) {
                                                                if (!monitoredApps.contains(info.packageName)) {
                                                                    monitoredApps.add(info.packageName);
                                                                }
                                                            }
                                                            // Runs on this worker thread; the service lock
                                                            // inside addAppMonitor keeps it from overlapping
                                                            // registrations made by the main thread.
                                                            addAppMonitor(info.packageName);
                                                            if (DEBUG) {
                                                                Log.d("SecondaryAccountService", "added " + info.packageName + " into monitor list");
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (RemoteException ex) {
                                                ex.printStackTrace();
                                            } catch (InterruptedException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            }
                        }
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Helpers are shut down before the monitors stop; the account monitor is stopped too, but
        // its listeners are kept.
        notificationManager.onDestroy();
        multiAccountManager.destroy();
        stopMonitors();
        stopForeground(true);
    }

    /**
     * Order matters only in that the app and lock monitors exist before the screen monitor, whose
     * callbacks start and stop them.
     */
    private void startMonitors() {
        startAppMonitor();
        startAppLockMonitor();
        startAccountMonitor();
        startScreenMonitor();
    }

    private void stopMonitors() {
        stopAppMonitor();
        stopAppLockMonitor();
        stopAccountMonitor();
        stopScreenMonitor();
    }

    /**
     * The isRunning guard makes a repeated call, such as the one from onScreenOn, a no-op while
     * monitoring is active; after a stop it re-adds every cloned app from preferences, not from
     * monitoredApps.
     */
    private void startAppMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting app monitor...");
        }
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        if (!monitor.isRunning()) {
            for (String appMonitorName : AppPreferences.getClonedEnabledApps()) {
                addAppMonitor(appMonitorName);
            }
            // AppGuideManager adds its own listeners once the per-package listeners are in place,
            // and before start is reached.
            multiAccountManager.registerAppMonitors();
            monitor.start();
        }
    }

    /**
     * Mirrors startAppMonitor for private apps; null names are skipped, while startScreenMonitor
     * also skips empty ones.
     */
    private void startAppLockMonitor() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR);
        if (!monitor.isRunning()) {
            for (String appLockMonitor : AppPreferences.getEnabledPrivateApps()) {
                if (appLockMonitor == null) {
                    continue;
                }
                addAppLockMonitor(appLockMonitor);
            }
            monitor.start();
        }
    }

    /**
     * Adds each cloned app to the account monitor, then watches the GMS package so Google sign-ins
     * inside the sandbox can be reported.
     */
    private void startAccountMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting account monitor...");
        }
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);
        if (!monitor.isRunning()) {
            for (String appMonitorName : AppPreferences.getClonedEnabledApps()) {
                watchAccount(appMonitorName);
            }
            watchGmsLogin();
            monitor.start();
        }
    }

    /**
     * Registers a screen listener for every cloned and every private app, so screen events still
     * arrive when either list is empty.
     */
    private void startScreenMonitor() {
        if (DEBUG) {
            Log.d("SecondaryAccountService", "starting screen monitor...");
        }
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.SCREEN_MONITOR);
        if (!monitor.isRunning()) {
            for (String screenMonitor : AppPreferences.getClonedEnabledApps()) {
                registerScreenMonitor(screenMonitor);
            }
            for (String appLockMonitor : AppPreferences.getEnabledPrivateApps()) {
                if (!TextUtils.isEmpty(appLockMonitor)) {
                    registerScreenMonitor(appLockMonitor);
                }
            }
            monitor.start();
        }
    }

    /**
     * Clearing the map after stop makes the next registerAppMonitor build a new listener for each
     * package.
     */
    private void stopAppMonitor() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        if (monitor.isRunning()) {
            monitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "app monitor stopped");
            }
            appMonitors.clear();
        }
    }

    private void stopAppLockMonitor() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR);
        if (monitor.isRunning()) {
            monitor.stop();
            // Clearing the lock listeners forces registerAppLockMonitor to create new ones on the
            // next start.
            appLockMonitors.clear();
        }
    }

    /**
     * The account monitor keeps its packages and the GMS listener; nothing is cleared here.
     */
    private void stopAccountMonitor() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);
        if (monitor.isRunning()) {
            monitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "account monitor stopped");
            }
        }
    }

    /**
     * screenMonitors is not cleared, so after a restart registerScreenMonitor re-adds packages but
     * builds no new listener for names already in the map.
     */
    private void stopScreenMonitor() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.SCREEN_MONITOR);
        if (monitor.isRunning()) {
            monitor.stop();
            if (DEBUG) {
                Log.d("SecondaryAccountService", "screen monitor stopped");
            }
        }
    }

    /**
     * The service lock serializes registration between the main thread and the rescan thread,
     * because appLockMonitors is a plain HashMap.
     */
    private void addAppLockMonitor(String pkgName) {
        synchronized (this) {
            registerAppLockMonitor(pkgName);
        }
    }

    /**
     * The package is added to the monitor on every call, while the listener is built only when the
     * map has none for this name, so repeated calls do not stack listeners. The monitor is started
     * if it is not already running.
     */
    private void registerAppLockMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR);
        monitor.addPackage(pkgName);
        if (appLockMonitors.get(pkgName) == null) {
            MonitorListener listener = new AppLockAdapter() {
                @Override
                public void onCurrent(String packageName) {
                }

                // Handles two cases: leaving a browser schedules its force-stop, and moving to
                // system UI or GMS hides any lock window.
                @Override
                public void onLeave(String fromAppPackageName, String toAppPackageName) {
                    // A value of -1 turns browser closing off; any other value goes through
                    // SystemUtils.getIntervalMillis to get the delay.
                    int secs = AppPreferences.getCloseBrowserOption();
                    if (secs != -1 && !TextUtils.isEmpty(fromAppPackageName) && AppManager
                            .browserPackages.contains(fromAppPackageName)) {
                        // Dropping the earlier pending close first means only the most recently
                        // left browser is stopped, after its own delay.
                        mainHandler.removeMessages(MSG_CLOSE_BROWSERS);
                        long delay = SystemUtils.getIntervalMillis(secs);
                        Message msg = mainHandler.obtainMessage(MSG_CLOSE_BROWSERS);
                        msg.obj = fromAppPackageName;
                        mainHandler.sendMessageDelayed(msg, delay);
                    }
                    // Going to system UI or the persistent GMS process is treated as opening the
                    // recent-tasks screen, which should clear any lock window; toAppPackageName
                    // must not be null here.
                    if (toAppPackageName.equals("com.android.systemui") ||
                            toAppPackageName.equals("com.google.android.gms.persistent")) {
                        Message msg = mainHandler.obtainMessage(MSG_DISMISS_APP_LOCK_UI);
                        mainHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onEnter(String toAppPackageName, String fromPackageName) {
                    // Entering any monitored app cancels a pending browser close, so a browser
                    // reopened before the delay runs out is not force-stopped.
                    mainHandler.removeMessages(MSG_CLOSE_BROWSERS);
                    if (TextUtils.isEmpty(toAppPackageName)) {
                        return;
                    }
                    if (!applockApps.contains(toAppPackageName)) {
                        return;
                    }
                    // A switch between the original and the clone of the same package never asks
                    // for the pattern; it also clears the home-activity flag.
                    if (fromPackageName.equals(toAppPackageName)) {
                        AppPreferences.putBoolean("key_jump_from_home_activity", false);
                        return;
                    }
                    // The flag is one-shot: it skips the lock for exactly one entry and is cleared
                    // so the next entry is checked normally.
                    if (AppPreferences.getBoolean("key_jump_from_home_activity", false)) {
                        AppPreferences.putBoolean("key_jump_from_home_activity", false);
                        return;
                    }
                    // setLockScreen(true) is set by onScreenOn, so locking depends on that flag
                    // plus a non-empty stored pattern.
                    if (!AppPreferences.isLockScreen() || TextUtils.isEmpty(AppPreferences.getLockPattern())) {
                        return;
                    }
                    Message msg = mainHandler.obtainMessage(MSG_SHOW_APP_LOCK_UI);
                    msg.obj = toAppPackageName;
                    mainHandler.sendMessage(msg);
                }
            };
            appLockMonitors.put(pkgName, listener);
            monitor.addListener(pkgName, listener);
        }
        if (!monitor.isRunning()) {
            monitor.start();
        }
    }

    private void addAppMonitor(String pkgName) {
        synchronized (this) {
            registerAppMonitor(pkgName);
        }
    }

    /**
     * Same structure as registerAppLockMonitor, using appMonitors and the app monitor: the package
     * is always added, a listener only once per name, and the monitor is started when idle.
     */
    private void registerAppMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        monitor.addPackage(pkgName);
        if (appMonitors.get(pkgName) == null) {
            MonitorListener listener = new AbstractMonitorListener() {
                @Override
                public void onLeave(String fromPackageName, String toPackageName) {
                    // As with app lock, going to system UI or the persistent GMS process counts as
                    // the recent-tasks screen, so the account panel is dismissed.
                    if (toPackageName.equals("com.android.systemui") || toPackageName
                            .equals("com.google.android.gms.persistent")) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "show recent tasks, dismiss mask layer");
                        }
                        Message msg = mainHandler.obtainMessage(MSG_DISMISS_TAB_SELECTION_UI);
                        mainHandler.sendMessage(msg);
                    }
                    // This stores the package being entered, not the one being left.
                    foregroundPackage = toPackageName;
                }

                @Override
                public void onCurrent(String packageName) {
                }

                @Override
                public void onEnter(String targetPackageName, String fromPackageName) {
                    if (AppPreferences.isQuickSwitchEnabled() && AppPreferences.isFloatWinEnabled(targetPackageName)) {
                        if (!monitoredApps.contains(targetPackageName)) {
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "toApp " + targetPackageName + " not in monitor list," + " not show mask layer");
                            }
                            return;
                        }
                        if (fromPackageName.equals(targetPackageName)) {
                            AppPreferences.putBoolean("key_jump_from_cmx", false);
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "switch between original app and clone app, clear KEY_JUMP_FROM_CMX");
                            }
                            return;
                        }
                        if (AppPreferences.getBoolean("key_jump_from_cmx", false)) {
                            AppPreferences.putBoolean("key_jump_from_cmx", false);
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "jump from cmx, not show mask layer");
                            }
                            return;
                        }
                        if (!SystemUtils.isLauncherPackage(fromPackageName)) {
                            if (DEBUG) {
                                Log.d("SecondaryAccountService", "entered from " + fromPackageName + " instead of launcher," + " not show mask layer");
                            }
                            return;
                        }

                        // This evaluates to: skip when account info is accessible, the account
                        // count is zero or less, and the target is not among the avatar packages.
                        // Example: accessible with 0 accounts and no avatar gives no panel; not
                        // accessible makes the second term false, so the panel is shown.
                        if ((!AppPreferences.isAccountInfoAccessible(targetPackageName) || AccountHelper.getAccountCount(targetPackageName) <= 0) &&
                                AppPreferences.isAccountInfoAccessible(targetPackageName) && !AppManager.getInstance().getAvatarPkgNames().contains(targetPackageName)) {
                            return;
                        }
                        // 展示面板
                        Message msg = mainHandler.obtainMessage(MSG_SHOW_TAB_SELECTION_UI);
                        msg.obj = targetPackageName;
                        mainHandler.sendMessage(msg);
                    } else {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "quick switch is disabled, not show mask layer");
                        }
                    }
                }
            };
            appMonitors.put(pkgName, listener);
            monitor.addListener(pkgName, listener);
        }
        if (!monitor.isRunning()) {
            monitor.start();
        }
    }

    private void removeAppLockMonitor(String pkgName) {
        synchronized (this) {
            unregisterAppLockMonitor(pkgName);
        }
    }

    /**
     * The listener is removed only if one exists, but the package is removed either way; the
     * monitor stops once it watches no packages, and registerAppLockMonitor restarts it when a
     * package is added.
     */
    private void unregisterAppLockMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR);
        MonitorListener listener = appLockMonitors.get(pkgName);
        if (listener != null) {
            monitor.removeListener(pkgName, listener);
            appLockMonitors.remove(pkgName);
        }
        monitor.removePackage(pkgName);
        if (monitor.isRunning() && monitor.getMonitoredPackages().size() == 0) {
            monitor.stop();
        }
    }

    private void removeAppMonitor(String pkgName) {
        synchronized (this) {
            unregisterAppMonitor(pkgName);
        }
    }

    /**
     * Same as unregisterAppLockMonitor for the app monitor and appMonitors.
     */
    private void unregisterAppMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR);
        MonitorListener listener = appMonitors.get(pkgName);
        if (listener != null) {
            monitor.removeListener(pkgName, listener);
            appMonitors.remove(pkgName);
        }
        monitor.removePackage(pkgName);
        if (monitor.isRunning() && monitor.getMonitoredPackages().size() == 0) {
            monitor.stop();
        }
    }

    /**
     * Only adds the package to the account monitor; no listener is attached here.
     */
    private void watchAccount(String pkgName) {
        // 添加需要监听账号的应用
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);
        monitor.addPackage(pkgName);
    }

    /**
     * Each listener acts on service-wide state (the lock flag, both monitors and the current
     * windows), not only on its own package.
     */
    private void registerScreenMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.SCREEN_MONITOR);
        monitor.addPackage(pkgName);
        if (screenMonitors.get(pkgName) == null) {
            MonitorListener listener = new ScreenMonitorListener() {
                @Override
                public void onScreenOn() {
                    // Re-arms locking for the lock listener's isLockScreen check, then restarts
                    // the monitors that onScreenOff stopped; their isRunning guards make repeat
                    // calls harmless.
                    AppPreferences.setLockScreen(true);
                    startAppMonitor();
                    startAppLockMonitor();
                }

                @Override
                public void onScreenOff() {
                    // The hide calls are posted to mainHandler so they run on the handler's
                    // thread.
                    if (accountSelectionUi != null && accountSelectionUi.isShowing()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (DEBUG) {
                                    Log.d("SecondaryAccountService", "screen off, dismissing account selection UI...");
                                }
                                accountSelectionUi.hide();
                            }
                        });
                    }
                    if (appLockUi != null && appLockUi.isShowing()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                appLockUi.hide();
                            }
                        });
                    }
                    // With both monitors stopped and their maps cleared, nothing is watched while
                    // the screen is off; onScreenOn rebuilds everything from preferences.
                    stopAppMonitor();
                    stopAppLockMonitor();
                }

                @Override
                public void onUserPresent() {

                }
            };
            screenMonitors.put(pkgName, listener);
            monitor.addListener(pkgName, listener);
        }
    }

    /**
     * The listener is detached from the monitor, but its entry stays in screenMonitors, so a later
     * registerScreenMonitor for the same name adds the package without attaching a listener.
     */
    private void unregisterScreenMonitor(String pkgName) {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.SCREEN_MONITOR);
        MonitorListener listener = screenMonitors.get(pkgName);
        if (listener != null) {
            monitor.removeListener(pkgName, listener);
        }
        monitor.removePackage(pkgName);
    }

    /**
     * Hide the mask UI when user press HOME key
     */
    private void registerCloseDialogsReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only the "homekey" reason is handled; other reasons for closing system dialogs,
                // and a missing reason, are ignored.
                String reason = intent.getStringExtra("reason");
                // When the home key is clicked, the UI should
                // be hidden by the delay of 500 ms
                if (reason != null && reason.equals("homekey")) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "HOME key pressed");
                    }
                    // Guide dialogs close at once; the panel and lock window are hidden after the
                    // delay.
                    AppGuideManager.dismissDialogs();
                    // 点击HOME按钮，关闭面板
                    if (accountSelectionUi != null && accountSelectionUi.isShowing()) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                accountSelectionUi.hide();
                            }
                        }, 500);
                    }
                    if (appLockUi != null && appLockUi.isShowing()) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                appLockUi.hide();
                            }
                        }, 500);
                    }
                }
            }
        }, filter);
    }

    /**
     * 监听插件右上角通知栏出来的事件，当有插件通知栏出来则，在桌面的插件图标显示红点。
     * 监听App启动的事件，当系统启动App，那么插件在桌面上所使用的通知计数器，就需要清除这个APP的红点。
     */
    private void registerPluginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED");
        filter.addAction("com.cmcm.sandbox.ACTION_NOTIFICATION_CANCELED");
        filter.addAction("action_launching_plugin_app");
        filter.addDataScheme("package");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getData is used without a null check, which is fine for matching intents because
                // the scheme filter requires a data URI.
                String action = intent.getAction();
                if (action.equals("com.cmcm.sandbox.ACTION_NOTIFICATION_ADDED")) {
                    String packageName = intent.getData().getHost();
                    if (packageName != null) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "received notification from " + packageName);
                        }
                        // The badge state is stored before the broadcast, so a receiver that reads
                        // preferences sees the new value.
                        AppPreferences.setShowBadge(packageName, true);
                        Intent intents = new Intent("action_show_notification_badge");
                        intents.putExtra("extra_package_name", packageName);
                        sendBroadcast(intents);
                    }
                } else if (action.equals("action_launching_plugin_app") || action.equals
                        ("com.cmcm.sandbox.ACTION_NOTIFICATION_CANCELED")) {
                    // Launching the app and cancelling its notification both clear the badge the
                    // same way.
                    String packageName = intent.getData().getHost();
                    if (packageName != null) {
                        if (DEBUG) {
                            Log.d("SecondaryAccountService", "launching " + packageName + ", should dismiss notification badge");
                        }
                        AppPreferences.setShowBadge(packageName, false);
                        Intent intents = new Intent("action_dismiss_notification_badge");
                        intents.putExtra("extra_package_name", packageName);
                        sendBroadcast(intents);
                    }
                }
            }
        }, filter);
    }

    /**
     * Reports result "2" for GMS unless cancelled first; registerAddAccountReceiver schedules it
     * 60 s out and a rank-2 login cancels it and reports "1". For example, starting a Google
     * sign-in and finishing within 60 s reports only "1", while giving up reports "2" a minute
     * later.
     */
    private Runnable gmsLoginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) {
                Log.d("SecondaryAccountService", "report GMS login failure");
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("app_name", "com.google.android.gms");
            map.put("result", "2");
            Statistics.reportEvent("multiapplock_gp_login_status", map);
        }
    };

    /**
     * Adds GMS to the account monitor and attaches the login listener; called once per start of
     * the account monitor.
     */
    private void watchGmsLogin() {
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);
        // 监听gms的账号变化
        watchAccount("com.google.android.gms");
        monitor.addListener("com.google.android.gms", new AccountEventAdapter() {
            @Override
            public void onLogin(AccountInfo targetAccountInfo) {
                // A Google account that appears in the sandbox (rank 2) is the clone's login: it
                // cancels the pending failure report and reports success.
                if (targetAccountInfo.getRank() == 2) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "LOGIN google account " + targetAccountInfo.getName());
                    }
                    mainHandler.removeCallbacks(gmsLoginTimeoutTask);
                    HashMap<String, String> map = new HashMap<>();
                    // Success is reported with the app name from the account event, whereas
                    // failure is always reported as the GMS package.
                    map.put("app_name", targetAccountInfo.getAppName());
                    map.put("result", "1");
                    Statistics.reportEvent("multiapplock_gp_login_status", map);
                }
            }

            @Override
            public void onLogout(AccountInfo targetAccountInfo) {
            }
        });
    }

    private void registerAddAccountReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cmcm.sandbox.ACTION_ADD_ACCOUNT");
        filter.addDataScheme("type");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String targetType = intent.getData().getHost();
                if (targetType.equals("com.google")) {
                    if (DEBUG) {
                        Log.d("SecondaryAccountService", "intend to login google account...");
                    }
                    // Cancelling before posting keeps a single pending timeout, so a repeated
                    // sign-in attempt restarts the 60 s window instead of adding a second report.
                    mainHandler.removeCallbacks(gmsLoginTimeoutTask);
                    // report login failure 60 seconds later
                    mainHandler.postDelayed(gmsLoginTimeoutTask, 60000);
                }
            }
        }, filter);
    }

}
