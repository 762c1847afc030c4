package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.hook.HookedMethodHandler;

import java.lang.reflect.Method;

/**
 * Device id calls carry the calling package at a place that differs between Android versions (and
 * beside other strings): every argument that names a cloned package becomes this app's own.
 */
public class GetDeviceIdHookedMethodHandler extends HookedMethodHandler {

    public GetDeviceIdHookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Every string argument is checked, not one index, since the package's place
                // differs by version. A string that names no cloned package stays as it is.
                if (args[i] instanceof String && SandboxHelper.checkPackageInstalled((String) args[i])) {
                    args[i] = context.getPackageName();
                }
            }
        }
        // args was changed in place, so the call goes on with the rewritten array.
        return super.beforeInvoke(receiver, method, args);
    }
}
