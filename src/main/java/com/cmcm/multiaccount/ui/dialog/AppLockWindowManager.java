package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one AppLockWindow per locked package, so the service shows the same window each time the
 * package comes to the front.
 */
public class AppLockWindowManager {
    private static AppLockWindowManager instance;
    private final HashMap<String, AppLockWindow> windows = new HashMap<String, AppLockWindow>();

    public static synchronized AppLockWindowManager getInstance() {
        if (instance == null) {
            instance = new AppLockWindowManager();
        }
        return instance;
    }

    public AppLockWindow get(String packageName) {
        return windows.get(packageName);
    }

    public AppLockWindow getWindow(String packageName) {
        return get(packageName);
    }

    public void put(String packageName, AppLockWindow window) {
        windows.put(packageName, window);
    }
}
