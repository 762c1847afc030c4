package com.cmcm.sandbox.pm;

import android.os.IBinder;
import android.os.IInterface;

/**
 * The plugin manager's side of a client binder (callback or listener) from another process.
 */
class PluginClientProxy implements IPluginCallback, IPluginListener {

    /**
     * The binder is the only state. Neither interface has calls, so nothing is ever transacted.
     */
    private final IBinder mRemote;

    private PluginClientProxy(IBinder remote) {
        mRemote = remote;
    }

    /**
     * Null for a null binder, the local object for a binder of this process, and a proxy
     * otherwise.
     */
    static IInterface asInterface(IBinder obj, String descriptor) {
        if (obj == null) {
            return null;
        }
        // Returns the stub itself only when the binder lives in this process and was attached with
        // this descriptor.
        IInterface local = obj.queryLocalInterface(descriptor);
        // One class serves both interfaces, so the proxy keeps no record of which one it stands
        // for.
        return local != null ? local : new PluginClientProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }
}
