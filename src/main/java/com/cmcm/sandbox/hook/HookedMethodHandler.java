package com.cmcm.sandbox.hook;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.Method;

/**
 * A method handler in two steps: beforeInvoke may change the arguments, and a non-null answer from
 * it replaces the call; otherwise the real object is called and afterInvoke may change the result.
 */
public class HookedMethodHandler extends BaseHookedMethodHandler {

    public HookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Object answer = beforeInvoke(who, method, args);
        if (answer != null) {
            return answer;
        }
        return afterInvoke(who, method, args, super.onInvoke(who, method, args));
    }

    protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        return null;
    }

    protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
        return invokeResult;
    }

    protected Object getArg(Object[] args, int index, Class<?> type) {
        return getArgument(args, index, type);
    }
}
