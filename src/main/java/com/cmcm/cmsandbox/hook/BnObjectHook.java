package com.cmcm.cmsandbox.hook;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.cmcm.helper.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A hook of a binder object of this process (the side that answers calls), by transaction code.
 * hookObject gives a binder to hand out in the object's place: a transaction with a handler goes to
 * the handler, every other one, and one that the handler leaves, goes on to the real object.
 */
public abstract class BnObjectHook {

    protected final Context context;

    /**
     * Transaction code to handler, filled by registerTransactionHandlers. It is read on each
     * transaction, and codes not in it pass straight through.
     */
    protected Map<Integer, BaseTransactionMethodHandler> transactionHandlers =
            new HashMap<Integer, BaseTransactionMethodHandler>();

    public BnObjectHook(Context hostContext) {
        this.context = hostContext;
    }

    protected abstract void registerTransactionHandlers();

    public void install() {
        registerTransactionHandlers();
    }

    public IBinder hookObject(final IInterface who) throws RemoteException {
        final IBinder real = who.asBinder();
        String descriptor = real.getInterfaceDescriptor();
        Binder hooked = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                BaseTransactionMethodHandler handler = transactionHandlers.get(code);
                if (handler != null) {
                    // Where the arguments start, so that a handler which read part of data and
                    // then declines or throws leaves it whole for the real object.
                    int start = data.dataPosition();
                    try {
                        if (handler.onTransact(who, data, reply, flags)) {
                            return true;
                        }
                    } catch (Throwable e) {
                        // A throwing handler never fails the call; the transaction falls back to
                        // the real object.
                        Logger.w("BnObjectHook", "transaction " + code + " goes on unhooked", e);
                    }
                    data.setDataPosition(start);
                }
                return real.transact(code, data, reply, flags);
            }
        };
        // Callers in this process still get the real object.
        hooked.attachInterface(real.queryLocalInterface(descriptor), descriptor);
        return hooked;
    }
}
