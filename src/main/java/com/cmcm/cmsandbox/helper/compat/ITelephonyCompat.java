package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import com.android.internal.telephony.ITelephony;

/**
 * asInterface of the hidden ITelephony, for the hooks that wrap it.
 */
public class ITelephonyCompat {

    /**
     * Turns the binder into the hidden interface: a local object when in-process, otherwise a
     * proxy.
     */
    public static ITelephony asInterface(IBinder binder) {
        return ITelephony.Stub.asInterface(binder);
    }
}
