/*
 * Answers getAccounts with sandbox accounts matching the type in argument 0 and never forwards the
 * call. Above API 22 argument 1 is read as the op package name; uid is passed as 0 and no package
 * name is given.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class getAccounts extends GetAccountHookedMethodHandler {
    public getAccounts(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Account[] accounts = null;
        if (Build.VERSION.SDK_INT <= 22) {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class), 0,
                    null, null);
        } else {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class), 0,
                    null, (String) getArgument(args, 1, String.class));
        }
        return accounts;
    }
}
