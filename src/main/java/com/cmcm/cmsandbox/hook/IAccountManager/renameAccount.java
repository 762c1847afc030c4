/*
 * Before the usual account replacement, joins the new name in argument 2 with the type of the
 * Account in argument 1. The renamed account's name then has the same joined form the base handler
 * gives replaced accounts.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;

import com.cmcm.helper.SandboxHelper;

import java.lang.reflect.Method;

public class renameAccount extends ReplaceAccountHookedMethodHandler {
    public renameAccount(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            String type = null;
            if (args[1] != null && args[1] instanceof Account) {
                Account account = (Account)args[1];
                if(account != null) {
                    type = account.type;
                }
            }

            if (args[2] != null && args[2] instanceof String) {
                // If argument 1 is not an Account, the type joined here is null.
                args[2] = SandboxHelper.joinWithSeparator((String)args[2], type);
            }
        }

        return super.onInvoke(who, method, args);
    }
}
