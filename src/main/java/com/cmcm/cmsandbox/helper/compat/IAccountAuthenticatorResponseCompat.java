package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import android.accounts.IAccountAuthenticatorResponse;

/**
 * asInterface of the hidden IAccountAuthenticatorResponse, for the hooks that wrap it.
 */
public class IAccountAuthenticatorResponseCompat {

    /**
     * Turns the binder into the hidden interface: a local object for a binder of this process,
     * otherwise a proxy.
     */
    public static IAccountAuthenticatorResponse asInterface(IBinder binder) {
        return IAccountAuthenticatorResponse.Stub.asInterface(binder);
    }
}
