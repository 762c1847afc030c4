package com.cmcm.multiaccount.ui.dialog;

import java.util.HashMap;

/**
 * Keeps one AccountPanel per cloned package, so the service shows the same panel each time the
 * package comes to the front.
 */
public class AccountPanelManager extends HashMap<String, AccountPanel> {
    private static AccountPanelManager instance;

    /**
     * Created on first use; synchronized so two threads calling this first still get the same
     * instance.
     */
    public static synchronized AccountPanelManager getInstance() {
        if (instance == null) {
            instance = new AccountPanelManager();
        }
        return instance;
    }

    /**
     * Null when no panel is stored for the package.
     */
    public AccountPanel getPanel(String packageName) {
        return get(packageName);
    }

    /**
     * The panels hold texts of the old language: they are hidden and dropped, so the next show
     * builds them again.
     */
    public void onLocaleChanged() {
        for (AccountPanel panel : values()) {
            panel.hide();
        }
        clear();
    }
}
