/*
 * Splits the app-lock monitor's callback into enter, leave and current calls. For enter and leave
 * the payload is a two-element String array of the package and the package it came from or went
 * to; for ON_CURRENT it is the package name itself.
 */
package com.cmcm.multiaccount.monitor;

public abstract class AppLockAdapter implements MonitorListener {

    @Override
    public void onEvent(int event, Object obj) {
        String[] data;
        switch (event) {
            case ON_ENTER:
                data = (String[]) obj;
                // AppLockMonitor passes an empty string as the source when no previous package is
                // known.
                onEnter(data[0], data[1]);
                break;

            case ON_LEAVE:
                data = (String[]) obj;
                onLeave(data[0], data[1]);
                break;

            case ON_CURRENT:
                onCurrent((String) obj);
                break;

            default: break;
        }
    }

    public abstract void onEnter(String packageName, String fromPackage);
    public abstract void onLeave(String packageName, String toPackage);
    public abstract void onCurrent(String packageName);
}
