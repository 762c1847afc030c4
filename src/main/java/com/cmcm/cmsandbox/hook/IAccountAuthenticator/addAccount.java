/*
 * Handles an incoming addAccount transaction by unmarshalling its arguments from the parcel,
 * wrapping the response callback in a dynamic hook so its results can be rewritten, and then
 * calling addAccount on the target object reflectively. The response is read and hooked before the
 * other fields because the parcel must be read in the same order it was written.
 */
package com.cmcm.cmsandbox.hook.IAccountAuthenticator;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.cmcm.cmsandbox.helper.compat.IAccountAuthenticatorResponseCompat;
import com.cmcm.cmsandbox.hook.BaseTransactionMethodHandler;
import com.cmcm.cmsandbox.hook.IAccountAuthenticatorResponse.IAccountAuthenticatorResponseHook;
import com.cmcm.sandbox.reflect.ServiceInvoker;

public class addAccount extends BaseTransactionMethodHandler {
    public addAccount(Context hostContext) {
        super(hostContext);
    }

    public String getInterfaceDescriptor() {
        return "android.accounts.IAccountAuthenticator";
    }

    @Override
    public boolean onTransact(Object who, Parcel data, Parcel reply, int flags) throws Throwable {
        // Throws if the parcel's interface token does not match, before any argument is read.
        data.enforceInterface(getInterfaceDescriptor());

        Object response = null;
        try {
            response = IAccountAuthenticatorResponseCompat.asInterface(data.readStrongBinder());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        IAccountAuthenticatorResponseHook hook =
                new IAccountAuthenticatorResponseHook(context);
        try {
            hook.install();
            Object hooked = hook.hookObject(response);
            // If hooking throws or returns null, the unwrapped response is passed on unchanged.
            response = hooked != null ? hooked : response;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String accountType = data.readString();
        String authTokenType = data.readString();
        String[] requiredFeatures = data.createStringArray();
        Bundle optionsBundle = null;
        // A nonzero int marks a bundle that follows in the parcel; zero leaves the options null.
        if (0 != data.readInt()) {
            optionsBundle = Bundle.CREATOR.createFromParcel(data);
        }

        ServiceInvoker.invoke(who, "addAccount", response, accountType, authTokenType,
                requiredFeatures, optionsBundle);

        return true;
    }
}
