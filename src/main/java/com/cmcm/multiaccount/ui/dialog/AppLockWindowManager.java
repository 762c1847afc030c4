package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one AppLockWindow per locked package, so the service shows the same window each time the
 * package comes to the front.
 */
public class AppLockWindowManager extends HashMap<String, AppLockWindow> {
    private static AppLockWindowManager instance;

    /**
     * Created on first use; synchronized so concurrent first calls share one instance.
     */
    public static synchronized AppLockWindowManager getInstance() {
        if (instance == null) {
            instance = new AppLockWindowManager();
        }
        return instance;
    }

    /**
     * Null when no window is stored for the package.
     */
    public AppLockWindow getWindow(String packageName) {
        return get(packageName);
    }
}
