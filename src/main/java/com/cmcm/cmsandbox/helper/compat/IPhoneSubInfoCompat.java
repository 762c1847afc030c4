package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import com.android.internal.telephony.IPhoneSubInfo;

/**
 * asInterface of the hidden IPhoneSubInfo, for the hooks that wrap it.
 */
public class IPhoneSubInfoCompat {

    /**
     * Turns the binder into the hidden interface: a local object when in-process, otherwise a
     * proxy.
     */
    public static IPhoneSubInfo asInterface(IBinder binder) {
        return IPhoneSubInfo.Stub.asInterface(binder);
    }
}
