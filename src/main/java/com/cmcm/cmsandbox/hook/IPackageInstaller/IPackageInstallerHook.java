/*
 * Dynamically hooks package installer objects and routes only getMySessions to
 * ReplaceFirstArgPackageHookedMethodHandler; no other call gets a handler here.
 */
package com.cmcm.cmsandbox.hook.IPackageInstaller;

import android.content.Context;

import com.cmcm.cmsandbox.hook.DynamicHook;
import com.cmcm.cmsandbox.hook.ReplaceFirstArgPackageHookedMethodHandler;

public class IPackageInstallerHook extends DynamicHook{
    public IPackageInstallerHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("getMySessions", new ReplaceFirstArgPackageHookedMethodHandler(context));
    }
}
