/*
 * Handles an incoming getAuthToken transaction the same way as addAccount. It reads the response
 * binder and wraps it in a response hook, then reads the account, token type and options in wire
 * order and calls getAuthToken on the target reflectively. Returning true marks the transaction as
 * handled, and nothing is written to reply.
 */
package com.cmcm.cmsandbox.hook.IAccountAuthenticator;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.cmcm.cmsandbox.helper.compat.IAccountAuthenticatorResponseCompat;
import com.cmcm.cmsandbox.hook.BaseTransactionMethodHandler;
import com.cmcm.cmsandbox.hook.IAccountAuthenticatorResponse.IAccountAuthenticatorResponseHook;
import com.cmcm.sandbox.reflect.ServiceInvoker;

public class getAuthToken extends BaseTransactionMethodHandler {
    public getAuthToken(Context hostContext) {
        super(hostContext);
    }

    public String getInterfaceDescriptor() {
        return "android.accounts.IAccountAuthenticator";
    }

    @Override
    public boolean onTransact(Object who, Parcel data, Parcel reply, int flags) throws Throwable {
        data.enforceInterface(getInterfaceDescriptor());

        Object response = null;
        try {
            // If the binder cannot be converted, the exception is only printed and response stays
            // null.
            response = IAccountAuthenticatorResponseCompat.asInterface(data.readStrongBinder());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        IAccountAuthenticatorResponseHook hook =
                new IAccountAuthenticatorResponseHook(context);
        try {
            hook.install();
            Object hooked = hook.hookObject(response);
            response = hooked != null ? hooked : response;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        Account account = null;
        // Account and Bundle are each preceded by a presence flag: zero leaves the value null,
        // otherwise the object follows in the parcel.
        if (0 != data.readInt()) {
            account = Account.CREATOR.createFromParcel(data);
        }
        String authTokenType = data.readString();
        Bundle optionsBundle = null;
        if (0 != data.readInt()) {
            optionsBundle = Bundle.CREATOR.createFromParcel(data);
        }

        ServiceInvoker.invoke(who, "getAuthToken", response, account, authTokenType,
                optionsBundle);

        return true;
    }
}
