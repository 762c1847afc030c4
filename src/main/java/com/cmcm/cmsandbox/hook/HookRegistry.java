package com.cmcm.cmsandbox.hook;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ServiceManager;

import com.cmcm.helper.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Installs the static hooks of system services.
 */
public class HookRegistry {

    private static final String TAG = "HookRegistry";

    /**
     * The one registry for the process.
     */
    private static final HookRegistry INSTANCE = new HookRegistry();

    public static HookRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * A hook that fails to install is logged; the service then stays unhooked.
     */
    public void install(StaticHook hook) {
        try {
            hook.install();
        } catch (Throwable e) {
            Logger.w(TAG, "install " + hook.getClass().getSimpleName() + " failed", e);
        }
    }

    /**
     * Finds the service by name, makes its interface through the compat class's asInterface,
     * hooks it and installs the hooked proxy where the process's lookups find it: on the service's
     * own binder when that lives in this process, otherwise in ServiceManager's cache, in front of
     * the remote binder. A service that the device lacks is left alone.
     */
    public void register(String serviceName, StaticHook hook, Class<?> compat) throws Throwable {
        // null when the device has no service by this name.
        final IBinder binder = ServiceManager.getService(serviceName);
        if (binder == null) {
            Logger.w(TAG, "no service " + serviceName);
            return;
        }
        // asInterface gives the local object for a binder of this process, otherwise a proxy of
        // the remote one.
        Object service = compat.getMethod("asInterface", IBinder.class).invoke(null, binder);
        final Object hooked = hook.hookService(service);
        String descriptor = binder.getInterfaceDescriptor();
        // A Binder lives in this process. Attaching the hooked interface makes
        // queryLocalInterface, and so every asInterface, hand out the hooked object.
        if (binder instanceof Binder) {
            ((Binder) binder).attachInterface((IInterface) hooked, descriptor);
        } else {
            // A remote binder cannot be changed, so a proxy IBinder stands in. queryLocalInterface
            // answers the hooked object; every other call goes on to the real binder.
            IBinder hookedBinder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(),
                    new Class<?>[]{IBinder.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if ("queryLocalInterface".equals(method.getName())) {
                                return hooked;
                            }
                            return method.invoke(binder, args);
                        }
                    });
            // getService looks in sCache before asking the service manager, so later lookups get
            // the proxy. Objects fetched before this keep the real binder.
            Field cache = ServiceManager.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<String, IBinder>) cache.get(null)).put(serviceName, hookedBinder);
        }
        Logger.log(TAG, "hooked " + serviceName);
    }
}
