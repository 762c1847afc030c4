/*
 * Answers getAccountsAsUser with filtered sandbox accounts instead of forwarding it: argument 0 is
 * the type and argument 1 the user id, passed as uid. Above API 22 argument 2 is passed as the op
 * package name. No package name is passed, so a null type is not looked up from package info.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class getAccountsAsUser extends GetAccountHookedMethodHandler {
    public getAccountsAsUser(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Account[] accounts = null;
        if (Build.VERSION.SDK_INT <= 22) {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class),
                    (Integer) getArgument(args, 1, Integer.class), null,
                    null);
        } else {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class),
                    (Integer) getArgument(args, 1, Integer.class), null,
                    (String) getArgument(args, 2, String.class));
        }
        return accounts;
    }
}
