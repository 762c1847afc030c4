package com.cmcm.sandbox.hook;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handlers by method name over a service object. hookObject gives a proxy of every interface the
 * object implements: a call of a method with a handler goes to the handler, with the real object
 * as its target; any other call goes straight to the real object.
 */
public abstract class BaseHookHandle {

    protected Context context;

    /**
     * Keyed by method name alone, so every overload of a name shares one handler.
     */
    protected Map<String, BaseHookedMethodHandler> handlers = new HashMap<String, BaseHookedMethodHandler>();

    public BaseHookHandle(Context hostContext) {
        this.context = hostContext;
    }

    /**
     * Fills the handlers.
     */
    protected abstract void onSetup();

    /**
     * Returns null for null.
     */
    public Object hookObject(final Object who) {
        if (who == null) {
            return null;
        }
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        // Walks the superclasses as well, because getInterfaces lists only what a class declares
        // itself. Duplicates are dropped because Proxy rejects an interface given twice.
        for (Class<?> clazz = who.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Class<?> type : clazz.getInterfaces()) {
                if (!interfaces.contains(type)) {
                    interfaces.add(type);
                }
            }
        }
        // The proxy implements interfaces only, so a cast to who's concrete class fails. Each
        // interface must be visible from who's class loader.
        return Proxy.newProxyInstance(who.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Looked up on every call, so a handler added after hookObject still
                        // applies.
                        BaseHookedMethodHandler handler = handlers.get(method.getName());
                        if (handler != null) {
                            return handler.invoke(who, method, args);
                        }
                        try {
                            return method.invoke(who, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps so the caller sees the real object's own exception rather
                            // than the reflection wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }
}
