package com.cmcm.sandbox.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of a listener that a client registers with the plugin manager. It carries no
 * calls of its own: the manager keeps the binder while the client lives.
 */
public interface IPluginListener extends IInterface {

    public static abstract class ListenerStub extends Binder implements IPluginListener {

        /**
         * asInterface looks the local stub up by this string. It must differ from every other
         * descriptor, or a lookup could return an object of the wrong interface.
         */
        private static final String DESCRIPTOR = "com.cmcm.sandbox.pm.IPluginListener";

        public ListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPluginListener asInterface(IBinder obj) {
            // Across processes this yields a PluginClientProxy, which implements both interfaces,
            // so the cast holds.
            return (IPluginListener) PluginClientProxy.asInterface(obj, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
