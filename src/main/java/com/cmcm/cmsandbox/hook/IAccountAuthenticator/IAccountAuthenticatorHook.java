/*
 * Routes incoming IAccountAuthenticator binder transactions to handlers by transaction code: code
 * 1 goes to the addAccount handler and code 3 to the getAuthToken handler, each built with the
 * host context.
 */
package com.cmcm.cmsandbox.hook.IAccountAuthenticator;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BnObjectHook;

public class IAccountAuthenticatorHook extends BnObjectHook {
    public IAccountAuthenticatorHook(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerTransactionHandlers() {
        // Keys are the transaction codes of IAccountAuthenticator
        transactionHandlers.put(1, new addAccount(context));
        transactionHandlers.put(3, new getAuthToken(context));
    }

}
