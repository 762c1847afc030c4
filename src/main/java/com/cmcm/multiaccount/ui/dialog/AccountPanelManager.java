package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one AccountPanel per cloned package, so the service shows the same panel each time the
 * package comes to the front.
 */
public class AccountPanelManager {
    private static AccountPanelManager instance;
    private final HashMap<String, AccountPanel> panels = new HashMap<String, AccountPanel>();

    public static synchronized AccountPanelManager getInstance() {
        if (instance == null) {
            instance = new AccountPanelManager();
        }
        return instance;
    }

    public AccountPanel get(String packageName) {
        return panels.get(packageName);
    }

    public AccountPanel getPanel(String packageName) {
        return get(packageName);
    }

    public void put(String packageName, AccountPanel panel) {
        panels.put(packageName, panel);
    }

    /**
     * The panels hold texts of the old language: they are hidden and dropped, so the next show
     * builds them again.
     */
    public void onLocaleChanged() {
        for (AccountPanel panel : panels.values()) {
            panel.hide();
        }
        panels.clear();
    }
}
