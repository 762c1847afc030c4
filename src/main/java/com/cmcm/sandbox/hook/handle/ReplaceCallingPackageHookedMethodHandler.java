package com.cmcm.sandbox.hook.handle;

import android.content.Context;

/**
 * For calls whose first argument is the calling package: a cloned package there becomes this
 * app's own, the package that the system knows.
 */
public class ReplaceCallingPackageHookedMethodHandler extends ArgPackageReplaceHandler {

    public ReplaceCallingPackageHookedMethodHandler(Context hostContext) {
        // 0 is the index of the argument that holds the calling package.
        super(hostContext, 0);
    }
}
