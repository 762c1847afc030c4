/*
 * Hands out one lazily created monitor per type code, cached in a static map so repeated calls
 * with the same code return the same instance; an unknown code returns null.
 */
package com.cmcm.multiaccount.monitor;

import java.util.HashMap;

/**
* MonitorFactory to provide and obtain a monitor instance
*/
public class MonitorFactory {

    public static final int APP_MONITOR = 1;
    public static final int ACCOUNT_MONITOR = 2;
    public static final int SCREEN_MONITOR = 3;
    public static final int LOCK_MONITOR = 4;

    /**
     * Keyed by the type constants above; entries are only ever added, so a monitor stays cached
     * for the rest of the process.
     */
    private static HashMap<Integer, Monitor> monitors = new HashMap<Integer, Monitor>();

    public static Monitor getMonitor(int monitorType) {
        switch (monitorType) {
        case APP_MONITOR:
            if (monitors.get(APP_MONITOR) == null)
                monitors.put(APP_MONITOR, new AppMonitor());
            return monitors.get(APP_MONITOR);
        case ACCOUNT_MONITOR:
            if (monitors.get(ACCOUNT_MONITOR) == null)
                monitors.put(ACCOUNT_MONITOR, new AccountMonitor());
            return monitors.get(ACCOUNT_MONITOR);
        case SCREEN_MONITOR:
            if (monitors.get(SCREEN_MONITOR) == null)
                monitors.put(SCREEN_MONITOR, new ScreenMonitor());
            return monitors.get(SCREEN_MONITOR);
        case LOCK_MONITOR:
            if (monitors.get(LOCK_MONITOR) == null)
                monitors.put(LOCK_MONITOR, new AppLockMonitor());
            return monitors.get(LOCK_MONITOR);
        default:
            return null;
        }
    }
}
