package com.cmcm.cmsandbox.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handles one method of a hooked service. The hook calls invoke with the real service object;
 * by default the call goes on, unchanged, to that object.
 */
public class BaseHookedMethodHandler {

    protected final Context context;

    public BaseHookedMethodHandler(Context hostContext) {
        this.context = hostContext;
    }

    /**
     * The hook's entry point. Subclasses override onInvoke to answer or alter the call.
     */
    public Object invoke(Object who, Method method, Object[] args) throws Throwable {
        return onInvoke(who, method, args);
    }

    /**
     * Calls the real method on who with args as given. Null args suit a method without arguments.
     */
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(who, args);
        } catch (InvocationTargetException e) {
            // The service's own exception reaches the caller, not the reflection wrapper.
            throw e.getCause();
        }
    }

    /**
     * The argument at index when it is of the given type; null when it is absent, null or of
     * another type (argument layouts differ between Android versions).
     */
    protected Object getArgument(Object[] args, int index, Class<?> type) {
        // A negative or too large index gives null, never an exception.
        if (args != null && index >= 0 && index < args.length && type.isInstance(args[index])) {
            return args[index];
        }
        return null;
    }
}
