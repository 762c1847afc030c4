package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.sandbox.hook.handle.ArgPackageReplaceHandler;

/**
 * Wake lock requests carry the requesting package at packageArgIndex; the power service accepts
 * only a package of the calling uid, so a cloned package there becomes this app's own.
 */
public class WakeLockHookedMethodHandler extends ArgPackageReplaceHandler {

    /**
     * The package's index differs between wake lock methods, so each registration passes its own.
     */
    public WakeLockHookedMethodHandler(Context hostContext, int packageArgIndex) {
        super(hostContext, packageArgIndex);
    }
}
