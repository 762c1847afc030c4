package com.cmcm.sandbox.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of a per-plugin callback that a client registers with the plugin manager. It carries no
 * calls of its own: the manager keeps the binder while the client lives.
 */
public interface IPluginCallback extends IInterface {

    public static abstract class CallbackStub extends Binder implements IPluginCallback {

        /**
         * asInterface looks the local stub up by this string. It must differ from every other
         * descriptor, or a lookup could return an object of the wrong interface.
         */
        private static final String DESCRIPTOR = "com.cmcm.sandbox.pm.IPluginCallback";

        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPluginCallback asInterface(IBinder obj) {
            // Across processes this yields a PluginClientProxy, which implements both interfaces,
            // so the cast holds.
            return (IPluginCallback) PluginClientProxy.asInterface(obj, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
