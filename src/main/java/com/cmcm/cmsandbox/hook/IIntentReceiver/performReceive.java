package com.cmcm.cmsandbox.hook.IIntentReceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import com.cmcm.cmsandbox.hook.BaseTransactionMethodHandler;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.reflect.ServiceInvoker;

/**
 * Handles the receiver's performReceive transaction: the broadcast reaches the cloned receiver
 * as it was sent, with a wrapped intent unwrapped and the sandbox's action prefix taken off.
 */
public class performReceive extends BaseTransactionMethodHandler {
    public performReceive(Context hostContext) {
        super(hostContext);
    }

    @Override
    public boolean onTransact(Object who, Parcel data, Parcel reply, int flags) throws Throwable {
        // Throws SecurityException when the parcel is not for IIntentReceiver, before anything is
        // read.
        data.enforceInterface("android.content.IIntentReceiver");
        // Read in the order the sender wrote: intent, result code, data, extras, ordered, sticky,
        // sending user.
        Intent intent = null;
        // A 0 marks a null intent, and then no Intent follows in the parcel.
        if (0 != data.readInt()) {
            intent = Intent.CREATOR.createFromParcel(data);
        }
        int resultCode = data.readInt();
        String resultData = data.readString();
        Bundle extras = null;
        if (0 != data.readInt()) {
            extras = Bundle.CREATOR.createFromParcel(data);
        }
        boolean ordered = 0 != data.readInt();
        boolean sticky = 0 != data.readInt();
        int sendingUser = data.readInt();
        // A null intent reaches the receiver as null, untouched.
        if (intent != null) {
            intent = SandboxHelper.removeActionPrefix(SandboxHelper.unwrapBroadcastIntent(intent));
        }
        // The receiver gets the call directly. Returning true keeps BnObjectHook from also passing
        // the transaction to the real object, which would deliver it twice.
        ServiceInvoker.invoke(who, "performReceive", intent, resultCode, resultData, extras,
                ordered, sticky, sendingUser);
        return true;
    }
}
