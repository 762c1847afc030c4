/*
 * Hooks the dropbox system service by reading the manager's mService field, wrapping that object
 * with hookService and writing the wrapper back; asBinder and getNextEntry get their own handlers.
 */
package com.cmcm.cmsandbox.hook.IDropBoxManager;

import android.content.Context;
import android.os.IInterface;

import com.cmcm.cmsandbox.hook.StaticHook;
import com.cmcm.sandbox.reflect.ReflectFieldReader;

public class  IDropBoxManagerHook extends StaticHook {
    private Object dropBoxService ;

    public IDropBoxManagerHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("asBinder", new GetBinderHandler(context, (IInterface) service));
        handlers.put("getNextEntry", new getNextEntry(context));

    }

    @Override
    protected void install() throws Throwable {
        dropBoxService = context.getSystemService("dropbox");
        service = ReflectFieldReader.get(dropBoxService,"mService");
        // The instanceof test also rejects null, so mService is replaced only when it holds a
        // binder interface.
        if (service != null && service instanceof IInterface) {
            ReflectFieldReader.set(dropBoxService,"mService",hookService(service));
        }
    }
}
