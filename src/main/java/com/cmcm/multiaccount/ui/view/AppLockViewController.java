package com.cmcm.multiaccount.ui.view;

import android.view.View;

import mobi.multiaccount.app.R;

/**
 * Runs the pattern check of a lock window: the AppLockScreenView in its content checks each drawn
 * pattern against the stored one, and the callback hears that the window was unlocked, that a
 * pattern was wrong, or that the window went away still locked.
 */
public class AppLockViewController {

    public interface Callback {
        void onUnlocked();
        void onUnlockFailed();
        void onUnlockCancelled();
    }

    private final AppLockScreenView lockView;
    private final Callback callback;
    /**
     * Set only when the view reports a success; it decides whether hiding counts as a cancel.
     */
    private boolean unlocked;

    public AppLockViewController(View contentView, Callback callback) {
        this.lockView = (AppLockScreenView) contentView.findViewById(R.id.appLockScreenView);
        this.callback = callback;
    }

    /**
     * Before this runs the view has no listeners, so a drawn pattern reaches neither the flag nor
     * the callback.
     */
    public void init() {
        lockView.setOnUnlockListener(new AppLockScreenView.OnUnlockListener() {
            @Override
            public void onUnlock() {
                unlocked = true;
                callback.onUnlocked();
            }
        });
        lockView.setOnUnlockFailedListener(new AppLockScreenView.OnUnlockFailedListener() {
            @Override
            public void onUnlockFailed() {
                callback.onUnlockFailed();
            }
        });
    }

    /**
     * Each showing starts locked and in check mode; setResetStatus also clears any half-drawn
     * path.
     */
    public void onWindowShown() {
        unlocked = false;
        lockView.setResetStatus(false);
    }

    public void onWindowHidden() {
        lockView.release();
        // A window hidden without a successful unlock is reported as cancelled.
        if (!unlocked) {
            callback.onUnlockCancelled();
        }
    }
}
