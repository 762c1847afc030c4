/*
 * Turns screen-on, screen-off and unlock broadcasts into monitor events and updates stored
 * lock-state preferences. start registers the receiver with the application context and stop
 * unregisters it; registered is the only running flag. Each broadcast reaches every listener in
 * the map, whatever key it was added under, with a null object argument; the package list only
 * feeds getMonitoredPackages.
 */
package com.cmcm.multiaccount.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ScreenMonitor implements Monitor {

    private static final String TAG = "ScreenMonitor";

    private static final boolean DEBUG = Logger.debugEnabled;

    /**
     * Set by start and cleared by stop; isRunning just reports it.
     */
    private boolean registered = false;
    /**
     * Listeners grouped by the string they were added with; the key only matters for removal,
     * since dispatch walks all groups.
     */
    private HashMap<String, List<MonitorListener>> listeners;
    /**
     * Allows duplicates: addPackage appends without checking and removePackage removes a single
     * occurrence.
     */
    private List<String> packages;

    public ScreenMonitor() {
        listeners = new HashMap<String, List<MonitorListener>>();
        packages = new ArrayList<String>();
    }

    @Override
    public void start() {
        IntentFilter screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        SystemUtils.getAppContext().registerReceiver(screenReceiver, screenIntentFilter);
        registered = true;
    }

    @Override
    public void stop() {
        SystemUtils.getAppContext().unregisterReceiver(screenReceiver);
        registered = false;
    }

    @Override
    public void addListener(String context, MonitorListener listener) {
        synchronized (this) {
            List<MonitorListener> context_listeners = listeners.get(context);
            if (context_listeners == null)
                context_listeners = new ArrayList<MonitorListener>();
            context_listeners.add(listener);
            listeners.put(context, context_listeners);
        }
    }

    @Override
    public void removeListener(String context, MonitorListener listener) {
        synchronized (this) {
            List<MonitorListener> context_listeners = listeners.get(context);
            if (context_listeners != null)
                context_listeners.remove(listener);
        }
    }

    @Override
    public void addPackage(Object param) {
        String packageName = (String) param;
        packages.add(packageName);
    }

    @Override
    public void removePackage(Object param) {
        String packageName = (String) param;
        packages.remove(packageName);
    }

    @Override
    public boolean isRunning() {
        return registered;
    }

    @Override
    public List<String> getMonitoredPackages() {
        return new ArrayList<String>(packages);
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays 0 for any other action; the filter in start only admits the three handled
            // here.
            int event = 0;
            // Listeners receive 1 for screen on, 2 for screen off and 3 for user present.
            switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                // Screen on stores the lock-screen flag but leaves the screen-locked flag alone;
                // only the off and user-present cases change that one.
                AppPreferences.setLockScreen(true);
                if (DEBUG)
                    Log.d(TAG, "SCREEN ON");
                event = 1;
                break;
            case Intent.ACTION_SCREEN_OFF:
                if (DEBUG)
                    Log.d(TAG, "SCREEN OFF");
                // Screen off marks the screen locked; it is marked unlocked again only when the
                // user-present broadcast arrives.
                AppPreferences.setScreenLocked(true);
                event = 2;
                break;
            case Intent.ACTION_USER_PRESENT:
                if (DEBUG)
                    Log.d(TAG, "USER PRESENT");
                AppPreferences.setScreenLocked(false);
                event = 3;
                break;
            }

            // Listeners run on the main thread, since start registers the receiver without a
            // handler, and are called one after another in map order.
            synchronized (this) {
                Iterator<List<MonitorListener>> i = listeners.values().iterator();
                while (i.hasNext()) {
                    List<MonitorListener> listenerList = i.next();
                    for (MonitorListener listener_ : listenerList) {
                        listener_.onEvent(event, null);
                    }
                }
            }
        }
    };
}
