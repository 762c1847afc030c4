/*
 * Polls the foreground app on its own handler thread every 150 ms and tells per-package listeners
 * when a monitored package is entered, stays current, or is left. start creates the thread and
 * posts the first poll; each poll calls queryForegroundPackage, compares the result with
 * currentPackage, dispatches ON_ENTER, ON_CURRENT or ON_LEAVE, then reposts itself.
 * queryForegroundPackage also sets cloneActive, which lets a poll tell a sandboxed clone apart
 * from the real app under the same package name. The stopped flag doubles as the lock guarding the
 * package list, listener map and tracking fields, so registration calls from other threads are
 * serialized with polling. stop clears that state, so packages and listeners must be added again
 * after a restart.
 */
package com.cmcm.multiaccount.monitor;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppMonitor implements Monitor {

    private static final String TAG = "AppMonitor";

    private static final boolean DEBUG = Logger.debugEnabled;

    /**
     * Delay between polls; each handled poll message reposts itself after this delay.
     */
    private static final int MONITOR_INTERVAL_MS = 150;
    /**
     * Look-back window for usage events in a normal poll: only foreground moves in the last 5000
     * ms count, so a poll with no recent move yields null and leaves currentPackage unchanged.
     */
    private static final int QUERY_INTERVAL_MS = 5 * 1000;

    private final int MONITOR_TYPE = MonitorFactory.APP_MONITOR;
    /**
     * Message code for a poll; it is the only code handleMessage acts on.
     */
    private final int MONITOR_MSG_POLL = 1;

    private HandlerThread monitorThread;
    private Handler handler;

    /**
     * Last foreground package recorded by a poll; null after stop until priming finishes.
     */
    private String currentPackage;
    /**
     * Set on the first non-null poll after a reset so that poll is dropped and the second one
     * records the package before any comparison.
     */
    private boolean primed = false;
    /**
     * Written by queryForegroundPackage: true when the app's own package was on top but the
     * sandbox reported another package as the top activity, false when some other package was on
     * top.
     */
    private boolean cloneActive = false;
    /**
     * Value of cloneActive when currentPackage was last recorded; comparing the two detects a
     * switch between a clone and the real app under one package name.
     */
    private boolean lastCloneActive = false;
    /**
     * Set when a move from a monitored package to a launcher was swallowed once; the next such
     * poll then reports the leave.
     */
    private boolean skipLauncher = false;

    private Context context;

    /**
     * Starts true so the first start() runs; also the lock object guarding the package list,
     * listener map and tracking fields.
     */
    private AtomicBoolean stopped = new AtomicBoolean(true);

    private List<String> monitoredPackages;
    private HashMap<String, List<MonitorListener>> listeners;

    public AppMonitor() {
        context = SystemUtils.getAppContext();
        monitoredPackages = new ArrayList<String>();
        listeners = new HashMap<String, List<MonitorListener>>();

        // With startup true the usage query spans the whole kept history, so the first start can
        // compare against this package directly; if it is null the first polls go through priming
        // instead.
        currentPackage = queryForegroundPackage(true); 
    }

    @Override
    public void start() {
        // Holding the stopped lock keeps start from interleaving with stop or with a poll in
        // progress.
        synchronized (stopped) {
            if (!stopped.get()) {
                if (DEBUG)
                    Log.d(TAG, "startMonitor: already started");
                return;
            }
            if (DEBUG)
                Log.d(TAG, "start app monitor");

            stopped.set(false);

            // A fresh thread per start, because stop quits the previous one.
            monitorThread = new HandlerThread("AppMonitorThread");
            monitorThread.start();
            handler = new Handler(monitorThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Polls still queued when stop ran are dropped here, since stop sets the flag
                    // under this same lock.
                    synchronized(stopped) {
                        if (stopped.get()) {
                            if (DEBUG)
                                Log.d(TAG, "skip message handling as monitor has been stopped");
                            return;
                        }
                        switch (msg.what) {
                        case MONITOR_MSG_POLL:
                            // Null means no usable foreground move was found or a clone is still
                            // launching; the comparison is skipped and the next poll is still
                            // scheduled.
                            String packageName = getForegroundPackage();
                            if (packageName != null) {
                                if (currentPackage == null) {
                                    // This break leaves only the switch, so the poll is still
                                    // rescheduled below; currentPackage stays null and the next
                                    // non-null result is recorded.
                                    if (!primed) {
                                        primed = true;
                                        break;
                                    }

                                    currentPackage = packageName;
                                    lastCloneActive = cloneActive;

                                    // First recorded package after a reset: a monitored one gets
                                    // ON_ENTER with an empty string as the previous package, and
                                    // no leave is sent for anything before it.
                                    if (monitoredPackages.contains(packageName)) {
                                        synchronized (handler) {
                                            if (DEBUG)
                                                Log.d(TAG, "ON_ENTER " + packageName);
                                            List<MonitorListener> context_listener = listeners.get(packageName);
                                            if (context_listener != null) {
                                                for (MonitorListener listener : context_listener) {
                                                    listener.onEvent(MonitorListener.ON_ENTER, new String[]{packageName, ""});
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }

                                // With A monitored: A then A sends ON_CURRENT on each poll, A then
                                // monitored B sends ON_LEAVE {A, B} to A's listeners and ON_ENTER
                                // {B, A} to B's, and A then unmonitored C takes the else-if branch
                                // below.
                                if (monitoredPackages.contains(packageName)) {
                                    synchronized (handler) {
                                        if (currentPackage.equals(packageName)) {
                                            // Same package as before, but cloneActive changed,
                                            // meaning the top app switched between the clone and
                                            // the real app. This is reported as a fresh ON_ENTER
                                            // with the package as both arguments. lastCloneActive
                                            // is updated wherever currentPackage is recorded.
                                            if (cloneActive == lastCloneActive) {
                                                if (DEBUG)
                                                    Log.d(TAG, "ON_CURRENT: " + packageName);
                                                List<MonitorListener> context_listener = listeners.get(packageName);
                                                if (context_listener != null) {
                                                    for (MonitorListener listener : context_listener) {
                                                        listener.onEvent(MonitorListener.ON_CURRENT, packageName);
                                                    }
                                                }
                                            } else {
                                                if (DEBUG)
                                                    Log.d(TAG, "ON_ENTER: " + packageName);
                                                List<MonitorListener> context_listener = listeners.get(packageName);
                                                if (context_listener != null) {
                                                    for (MonitorListener listener : context_listener) {
                                                        listener.onEvent(
                                                                MonitorListener.ON_ENTER,
                                                                new String[]{ packageName, packageName }
                                                        );
                                                    }
                                                }
                                            }
                                        } else {
                                            // Only a monitored previous package gets a leave; an
                                            // unmonitored one still appears as the second element
                                            // of the ON_ENTER array.
                                            if (monitoredPackages.contains(currentPackage)) {
                                                if (DEBUG)
                                                    Log.d(TAG, "ON_LEAVE: from " + currentPackage + " to " + packageName);
                                                List<MonitorListener> context_listener = listeners.get(currentPackage);
                                                if (context_listener != null) {
                                                    for (MonitorListener listener : context_listener) {
                                                        listener.onEvent(
                                                                MonitorListener.ON_LEAVE,
                                                                new String[]{ currentPackage, packageName }
                                                        );
                                                    }
                                                }
                                            }
                                            if (DEBUG)
                                                Log.d(TAG, "ON_ENTER: from " + currentPackage + " to " + packageName);
                                            List<MonitorListener> context_listener = listeners.get(packageName);
                                            if (context_listener != null) {
                                                for (MonitorListener listener : context_listener) {
                                                    listener.onEvent(
                                                            MonitorListener.ON_ENTER,
                                                            new String[]{ packageName, currentPackage }
                                                    );
                                                }
                                            }
                                        }
                                    }
                                } else if (monitoredPackages.contains(currentPackage)) {
                                    // Leaving a monitored package for a launcher is ignored for
                                    // one poll: the break skips the update at the end, so
                                    // currentPackage stays the monitored one; if the launcher is
                                    // still on top 150 ms later, skipLauncher is already true and
                                    // ON_LEAVE {previous, launcher} is sent.
                                    if (SystemUtils.isLauncherPackage(packageName) && !skipLauncher) {
                                        if (DEBUG)
                                            Log.d(TAG, "Skip Launcher once to avoid false alarm");
                                        skipLauncher = true;
                                        break;
                                    }
                                    // Cleared whenever a leave is actually reported from this
                                    // branch.
                                    skipLauncher = false;
                                    if (DEBUG)
                                        Log.d(TAG, "ON_LEAVE: from " + currentPackage + " to " + packageName);
                                    List<MonitorListener> context_listener = listeners.get(currentPackage);
                                    if (context_listener != null) {
                                        for (MonitorListener listener : context_listener) {
                                            listener.onEvent(
                                                    MonitorListener.ON_LEAVE,
                                                    new String[]{currentPackage, packageName}
                                            );
                                        }
                                    }
                                }
                                // Recorded for every non-null result, whether or not any event was
                                // sent, so a move between two unmonitored packages is tracked
                                // silently.
                                currentPackage = packageName;
                                lastCloneActive = cloneActive;
                            }
                            break;
                        default:
                            break;
                        }

                        // Rescheduled while still holding the lock; every break in the switch
                        // reaches here, so polling continues until stop.
                        handler.sendEmptyMessageDelayed(MONITOR_MSG_POLL, MONITOR_INTERVAL_MS);
                    }
                }
            };
            // The first poll runs immediately; each handled poll then posts the next.
            handler.sendEmptyMessage(MONITOR_MSG_POLL);
        }
    }

    @Override
    public void stop() {
        synchronized (stopped) {
            if (stopped.get()) {
                if (DEBUG)
                    Log.d(TAG, "stopMonitor: already stopped");
                return;
            }
            if (DEBUG)
                Log.d(TAG, "stop app monitor");

            stopped.set(true);

            // Forces the next start to prime again instead of comparing against a stale package.
            currentPackage = null;
            primed = false;

            // Ends the looper; any poll still queued is also ignored by the stopped check in
            // handleMessage.
            monitorThread.quit();
            monitorThread = null;

            // Registrations do not survive a stop: callers must add packages and listeners again
            // after the next start.
            monitoredPackages.clear();
            listeners.clear();
        }
    }

    @Override
    public void addListener(String packageName, MonitorListener listener) {
        synchronized (stopped) {
            // Duplicates are kept, so a listener added twice for one package receives each event
            // twice; listeners may be added for unmonitored packages, but polls only dispatch for
            // packages in the monitored list.
            List<MonitorListener> context_listeners = listeners.get(packageName);
            if (context_listeners == null)
                context_listeners = new ArrayList<MonitorListener>();
            context_listeners.add(listener);
            listeners.put(packageName, context_listeners);
        }
    }

    @Override
    public void removeListener(String packageName, MonitorListener listener) {
        synchronized (stopped) {
            // Removes one occurrence; the package stays monitored, and an emptied list stays in
            // the map.
            List<MonitorListener> context_listeners = listeners.get(packageName);
            if (context_listeners != null)
                context_listeners.remove(listener);
        }
    }

    @Override
    public void addPackage(Object param) {
        synchronized (stopped) {
            String packageName = (String) param;
            // Kept free of duplicates, so a single removePackage call fully unmonitors a package.
            if (!monitoredPackages.contains(packageName))
                monitoredPackages.add(packageName);
        }
    }

    @Override
    public void removePackage(Object param) {
        synchronized (stopped) {
            String packageName = (String) param;
            monitoredPackages.remove(packageName);
        }
    }

    @Override
    public boolean isRunning() {
        // Read without the lock; the atomic flag still gives a current value.
        return !stopped.get();
    }

    @Override
    public List<String> getMonitoredPackages() {
        synchronized (stopped) {
            // Returns a copy, empty while stopped, so callers cannot change the monitored list
            // through it.
            return stopped.get() ? new ArrayList<String>() : new ArrayList<String>(monitoredPackages);
        }
    }

    private String getForegroundPackage() {
        return queryForegroundPackage(false);
    }

    /**
     * Returns the foreground package name or null, updating cloneActive as a side effect; with
     * startup true the usage query starts at time zero instead of 5 s ago.
     */
    private String queryForegroundPackage(boolean startup) {
        String packageName = null;
        // Before API 21 the top activity of the most recent running task gives the package
        // directly.
        if (Build.VERSION.SDK_INT < 21) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am.getRunningTasks(1) != null
                    && am.getRunningTasks(1).size() > 0) {
                ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                if (info != null) {
                    ComponentName cn = info.topActivity;
                    packageName = cn.getPackageName();
                }
            }
        } else {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            long t = System.currentTimeMillis();

            UsageEvents usageEvents = usageStatsManager.queryEvents(startup ? 0 : t - QUERY_INTERVAL_MS, t);

            if (usageEvents == null) {
                return null;
            }

            UsageEvents.Event event_ = new UsageEvents.Event();
            UsageEvents.Event lastEvent = null;

            while (usageEvents.getNextEvent(event_)) {
                if (event_.getPackageName() != null && event_.getClassName() != null
                        && event_.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Keeps the foreground event with the latest timestamp. When timestamps tie, the first
                    // event read is kept.
                    if (lastEvent == null || lastEvent.getTimeStamp() < event_.getTimeStamp()) {
                        lastEvent = event_;
                        // keep the chosen event from being overwritten by the next read
                        event_ = new UsageEvents.Event();
                    }
                }
            }
            // No foreground move inside the window; the poll treats this null as no change.
            if (lastEvent == null) {
                return null;
            }
            packageName = lastEvent.getPackageName();
        }

        if (packageName != null) {
            // The app's own package on top means a sandboxed clone may be running; the sandbox's
            // top activity reveals which package it is.
            if (packageName.equals(context.getPackageName())) {
                try {
                    ActivityInfo activityInfo = SandboxPackageManager.getInstance().getTopRunningActivityInfo();
                    if (activityInfo == null) {
                        // clone app is launching
                        if (DEBUG)
                            Log.d(TAG, "activity info is null, launching clone app...");
                        // Null during a clone launch makes the poll skip, so the interim
                        // own-package state is never reported.
                        return null;
                    }
                    // If the sandbox reports the own package itself, cloneActive keeps its
                    // previous value and the own package is returned.
                    if (!activityInfo.packageName.equals(packageName)) {
                        if (DEBUG)
                            Log.d(TAG, "real package name is " + activityInfo.packageName);
                        packageName = activityInfo.packageName;
                        cloneActive = true;
                    }
                } catch (RemoteException e) {
                    // On a remote failure the own package name is returned unchanged and
                    // cloneActive is left as it was.
                    Log.e(TAG, "RemoteException when getTopRunningActivityInfo");
                }
            } else {
                cloneActive = false;
            }

            return packageName;
        }
        return null;
    }
}
