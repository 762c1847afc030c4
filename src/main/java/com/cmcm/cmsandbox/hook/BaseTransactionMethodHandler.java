package com.cmcm.cmsandbox.hook;

import android.content.Context;
import android.os.Parcel;

/**
 * Handles one transaction code of a hooked binder object. Returning false hands the transaction on
 * to the real object.
 */
public class BaseTransactionMethodHandler {

    protected final Context context;

    public BaseTransactionMethodHandler(Context hostContext) {
        this.context = hostContext;
    }

    /**
     * Return true only once reply is written. The default leaves every transaction to the real
     * object.
     */
    public boolean onTransact(Object who, Parcel data, Parcel reply, int flags) throws Throwable {
        return false;
    }
}
