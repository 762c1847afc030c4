package com.cmcm.sandbox.hook;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.Method;

/**
 * A method handler in two steps: beforeInvoke may change the arguments, and any answer from it but
 * GO_ON (null too) replaces the call; on GO_ON the real object is called and afterInvoke may change
 * the result.
 */
public class HookedMethodHandler extends BaseHookedMethodHandler {

    /**
     * Sentinel compared by identity. No real result can be this object, so null stays free as a
     * replacing answer.
     */
    protected static final Object GO_ON = new Object();

    public HookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Object answer = beforeInvoke(who, method, args);
        if (answer != GO_ON) {
            return answer;
        }
        // afterInvoke runs only when the call went through. An exception from the real call skips
        // it.
        return afterInvoke(who, method, args, super.onInvoke(who, method, args));
    }

    protected Object beforeInvoke(Object receiver, Method method, Object[] args) throws Throwable {
        return GO_ON;
    }

    protected Object afterInvoke(Object receiver, Method method, Object[] args, Object invokeResult) throws Throwable {
        return invokeResult;
    }

    protected Object getArg(Object[] args, int index, Class<?> type) {
        return getArgument(args, index, type);
    }
}
