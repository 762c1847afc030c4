/*
 * Works like renameAccount shifted by one position: the new name in argument 1 is joined with the
 * type of the Account in argument 0. The usual replacement then turns that account into a sandbox
 * account.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;

import com.cmcm.helper.SandboxHelper;

import java.lang.reflect.Method;

public class renameSharedAccountAsUser extends ReplaceAccountHookedMethodHandler {
    public renameSharedAccountAsUser(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            String type = null;
            if (args[0] != null && args[0] instanceof Account) {
                Account account = (Account)args[0];
                if(account != null) {
                    type = account.type;
                }
            }

            if (args[1] != null && args[1] instanceof String) {
                // The type is read before the base handler replaces the account, so the type as
                // passed in is joined, not the sandbox type; it is null if argument 0 is not an
                // Account.
                args[1] = SandboxHelper.joinWithSeparator((String)args[1], type);
            }
        }

        return super.onInvoke(who, method, args);
    }
}
