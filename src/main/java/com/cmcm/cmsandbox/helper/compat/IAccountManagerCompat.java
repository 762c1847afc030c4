package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import android.accounts.IAccountManager;

/**
 * asInterface of the hidden IAccountManager, for the hooks that wrap it.
 */
public class IAccountManagerCompat {

    /**
     * Turns the binder into the hidden interface: a local object when in-process, otherwise a
     * proxy.
     */
    public static IAccountManager asInterface(IBinder binder) {
        return IAccountManager.Stub.asInterface(binder);
    }
}
