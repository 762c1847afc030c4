package com.cmcm.multiaccount.monitor;

/**
 * Turns ScreenMonitor's event codes into calls: 1 is screen on, 2 screen off and 3 user present;
 * other codes are ignored.
 */
public abstract class ScreenMonitorListener implements MonitorListener {

    @Override
    public void onEvent(int event, Object obj) {
        // obj is not used by any of the three events.
        switch (event) {
            case 1: // screen on
                onScreenOn();
                break;

            case 2: // screen off
                onScreenOff();
                break;

            case 3: // user present
                onUserPresent();
                break;

            default: break;
        }
    }

    public abstract void onScreenOn();
    public abstract void onScreenOff();
    public abstract void onUserPresent();
}
