package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.hook.HookedMethodHandler;

import java.lang.reflect.Method;

/**
 * For calls whose last argument names the calling package: a cloned package there is replaced by
 * this app's own.
 */
public class ReplaceLastArgPackageHookedMethodHandler extends HookedMethodHandler {

    public ReplaceLastArgPackageHookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        // -1 stands for no arguments, so a call without args goes on untouched.
        int last = args == null ? -1 : args.length - 1;
        // Only a string naming a cloned package is replaced. Other strings and non-strings pass
        // unchanged.
        if (last >= 0 && args[last] instanceof String && SandboxHelper.checkPackageInstalled((String) args[last])) {
            args[last] = context.getPackageName();
        }
        return super.beforeInvoke(receiver, method, args);
    }
}
