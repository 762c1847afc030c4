package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import android.os.IPowerManager;

/**
 * asInterface of the hidden IPowerManager, for the hooks that wrap it.
 */
public class IPowerManagerCompat {

    /**
     * Turns the binder into the hidden interface: a local object when in-process, otherwise a
     * proxy.
     */
    public static IPowerManager asInterface(IBinder binder) {
        return IPowerManager.Stub.asInterface(binder);
    }
}
