package com.cmcm.multiaccount.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cmcm.sandbox.PluginManagerService;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.report.SandboxPaths;
import com.cmcm.support.ReportPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app and Robolectric leaves out.
 */
public final class TestHost {

    /** A home app on the app's list of launchers (SystemUtils.initLauncherPackages). */
    public static final String LAUNCHER = "com.google.android.launcher";

    private TestHost() {
    }

    /**
     * Creates the app's own service and hands its binder to whoever binds it, as Android does.
     */
    public static <T extends Service> T bindService(Class<T> serviceClass) {
        // The binder is registered under the service's component, so any later bind of that
        // component is answered with it.
        T service = Robolectric.setupService(serviceClass);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * The app bound the sandbox's service at its start, before the service was up: as Android
     * does, the service starts (startSandbox) and its binder reaches the connections waiting on
     * it. The app binds no other service, so every bound connection is this one's.
     */
    public static PluginManagerService connectSandbox() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's own answer to the early bind (no service) comes first
        shadowOf(Looper.getMainLooper()).idle();
        PluginManagerService service = startSandbox();
        ComponentName name = new ComponentName(app, PluginManagerService.class);
        // Robolectric records each bind as a start too: those records are the binds answered here
        List<Intent> started = new ArrayList<Intent>();
        Intent intent;
        // This drains every recorded start. Starts of other services are put back below, so
        // runStartedServices still sees them. The sandbox's own starts are dropped as the binds
        // answered here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!name.equals(intent.getComponent())) {
                started.add(intent);
            }
        }
        // They are put back in the order they were first recorded.
        for (Intent start : started) {
            app.startService(start);
        }
        IBinder binder = service.onBind(new Intent().setComponent(name));
        // Connections bound before the service existed get the binder here too.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, binder);
        }
        return service;
    }

    /**
     * Does for the services that the app started what Android does: each is created once and then
     * handed every start intent in turn, until none is left. running holds them by class name.
     */
    public static void runStartedServices(Map<String, Service> running) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // startId counts over all services in this call, not per service. For example, intents for
        // A, B and A get 1, 2 and 3.
        int startId = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            // A service is created once per class name. A name already in running, such as the
            // sandbox service from startServices, is only handed the intent.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
                running.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            // Idling after each start lets the work that the start posted run. If that work starts
            // more services, this loop picks them up too.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * What Android does once the app has started (Robolectric boots the application that the
     * manifest names): PluginManagerService answers the app's bind and the services that the app
     * started run. Reports, feedback and profile pages go to the stand-in server (StandInServer).
     * Returns the services by name.
     */
    public static Map<String, Service> startServices() throws Exception {
        System.setProperty(ReportPolicy.URL_SETTING, StandInServer.url("c/"));
        System.setProperty("cmcm.feedback.url", StandInServer.url("feedback"));
        System.setProperty("cmcm.profile.facebook.url", StandInServer.url("facebook.com/search/results.php"));
        System.setProperty("cmcm.profile.twitter.url", StandInServer.url("twitter.com/"));
        // while an activity of the app is resumed, the app is in front
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new FrontWatcher());
        Map<String, Service> running = new LinkedHashMap<String, Service>();
        // The sandbox service is put in first, so any later start intent for it reaches this
        // instance rather than a second one.
        running.put(PluginManagerService.class.getName(), connectSandbox());
        runStartedServices(running);
        return running;
    }

    /**
     * Android's answers to which app is in front: its usage event (the last one, at the time that
     * the app's code reads) and its process, the one in the foreground.
     */
    public static void bringToFront(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setClass(packageName + ".Main").setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
                packageName, android.os.Process.myPid(), new String[]{packageName});
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // processState is a hidden field, so it is set by reflection.
        ReflectionHelpers.setField(front, "processState", 2);
        // The given package becomes the only running process, replacing any list set before.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(front));
    }

    /**
     * Only a resume changes which app is in front. A pause leaves the app in front until something
     * else, such as pressHome, brings another app up.
     */
    private static class FrontWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            bringToFront(activity.getPackageName());
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * Starts the activity that the app asked for last, as Android does, and resumes it.
     */
    public static ActivityController<? extends Activity> startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An activity start must still be queued. With none, intent is null and this throws.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /**
     * The user presses Home: the system dialogs close, the activity in front stops and the
     * launcher comes to the front.
     */
    public static void pressHome(ActivityController<? extends Activity> front) {
        // The broadcast goes out before the activity pauses, with the reason extra that Android
        // sends for the Home key.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        front.pause().stop();
        bringToFront(LAUNCHER);
    }

    /**
     * Lets time pass as Android does: the main looper's clock runs on, and each of the app's alarms
     * that comes due meanwhile fires (a wall-clock alarm by the clock that the app's code reads).
     */
    public static void letTimePass(Duration time) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The wall clock does not move with the looper's clock, so wall-clock alarms are judged
        // against now plus time. For example, 10 minutes fires an RTC alarm set 5 minutes ahead
        // but not one set 15 minutes ahead.
        long wallEnd = System.currentTimeMillis() + time.toMillis();
        // This moves SystemClock.elapsedRealtime, which the elapsed alarms below are judged by.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        while (true) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            // Only one due alarm fires per pass, and then the list is read again, because firing
            // can set or cancel alarms. The loop ends when no alarm is due.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                if (alarm.triggerAtTime <= (wall ? wallEnd : SystemClock.elapsedRealtime())) {
                    due = alarm;
                    break;
                }
            }
            if (due == null) {
                return;
            }
            alarms.fireAlarm(due);
            // The work that the fired alarm posted runs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Draws a pattern through the dots of the lock view (ui.view.AppLockScreenView, dots 0 to 8 by
     * rows) with one finger.
     */
    public static void drawPattern(View lockView, int... dots) {
        // n dots give n+1 events: DOWN on the first dot, MOVE on each later one, and UP again on
        // the last. For example, dots 0, 4, 8 give DOWN 0, MOVE 4, MOVE 8, UP 8. A single dot
        // gives DOWN then UP on it. No dots at all throws.
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            float x = ReflectionHelpers.callInstanceMethod(lockView, "dotX", ClassParameter.from(int.class, dot));
            float y = ReflectionHelpers.callInstanceMethod(lockView, "dotY", ClassParameter.from(int.class, dot));
            // Event time is i ms, so each event comes 1 ms after the one before, all from down
            // time 0.
            lockView.dispatchTouchEvent(MotionEvent.obtain(0, i, action, x, y, 0));
        }
    }

    /**
     * The sandbox as a new process finds it: its folder is looked up afresh (SandboxPaths keeps
     * it for the process) and PluginManagerService is there to bind.
     */
    public static PluginManagerService startSandbox() {
        ReflectionHelpers.setStaticField(SandboxPaths.class, "sandboxDir", null);
        return bindService(PluginManagerService.class);
    }

    /**
     * Installs an app on the device with one launcher activity, and returns that activity.
     */
    public static ComponentName installApp(String packageName) {
        // the device's package manager, there before the app starts (see @LazyApplication)
        Context device = ActivityThread.currentActivityThread().getSystemContext();
        PackageManager pm = device.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package goes into the device's package manager, not the app's.
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return main;
    }

    /**
     * The app's clone of an app on the device, installed into a started sandbox that the app is
     * connected to.
     */
    public static void cloneApp(String packageName) throws RemoteException {
        installApp(packageName);
        // The sandbox must be up before connectService binds it.
        startSandbox();
        SandboxPackageManager.getInstance().connectService();
        // The bind is answered on the main looper, so idling lets the connection arrive before
        // installPackage uses it.
        shadowOf(Looper.getMainLooper()).idle();
        SandboxPackageManager.getInstance().installPackage(packageName, 0);
    }
}
