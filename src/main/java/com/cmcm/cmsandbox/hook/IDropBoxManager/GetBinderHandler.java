/*
 * Answers each call it handles with the binder taken from the service at construction, so asBinder
 * on the hooked interface yields the underlying binder instead of the proxy.
 */
package com.cmcm.cmsandbox.hook.IDropBoxManager;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.Method;

public class GetBinderHandler extends BaseHookedMethodHandler {
    private IBinder binder;
    public GetBinderHandler(Context context, IInterface service) {
        super(context);

        binder = service.asBinder();
    }
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return binder;
    }
}
