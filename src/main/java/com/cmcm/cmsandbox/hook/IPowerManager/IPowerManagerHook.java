/*
 * Hooks the power service through the hook registry and routes both wake lock acquire calls to
 * WakeLockHookedMethodHandler, each built with the value 3.
 */
package com.cmcm.cmsandbox.hook.IPowerManager;

import android.content.Context;

import com.cmcm.cmsandbox.helper.compat.IPowerManagerCompat;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.StaticHook;
import com.cmcm.cmsandbox.hook.WakeLockHookedMethodHandler;

public class IPowerManagerHook extends StaticHook {
    public IPowerManagerHook(Context context){
        super(context);
    }
    @Override
    protected void registerHandlers() {
        // Both entries pass the same argument 3, so the plain and WithUid acquire variants are
        // handled alike.
        handlers.put("acquireWakeLock",new WakeLockHookedMethodHandler(context,3));
        handlers.put("acquireWakeLockWithUid",new WakeLockHookedMethodHandler(context,3));
    }

    @Override
    protected void install() throws Throwable {
        HookRegistry.getInstance().register(Context.POWER_SERVICE, this, IPowerManagerCompat.class);

    }
}
