package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.sandbox.hook.handle.ReplaceCallingPackageHookedMethodHandler;

/**
 * For calls whose first argument names the calling package: a cloned package there is replaced
 * by this app's own, the package that the system knows.
 */
public class ReplaceFirstArgPackageHookedMethodHandler extends ReplaceCallingPackageHookedMethodHandler {

    /**
     * Takes the replacement rule from ReplaceCallingPackageHookedMethodHandler unchanged.
     */
    public ReplaceFirstArgPackageHookedMethodHandler(Context hostContext) {
        super(hostContext);
    }
}
