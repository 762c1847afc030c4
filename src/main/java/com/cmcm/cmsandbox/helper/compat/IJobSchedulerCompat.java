package com.cmcm.cmsandbox.helper.compat;

import android.os.IBinder;

import android.app.job.IJobScheduler;

/**
 * asInterface of the hidden IJobScheduler, for the hooks that wrap it.
 */
public class IJobSchedulerCompat {

    /**
     * Turns the binder into the hidden interface: a local object when in-process, otherwise a
     * proxy.
     */
    public static IJobScheduler asInterface(IBinder binder) {
        return IJobScheduler.Stub.asInterface(binder);
    }
}
