/*
 * Answers getAccountsByTypeForPackage with filtered sandbox accounts: argument 0 is the type and
 * argument 1 the package name. The package name is used to look up the package's restricted
 * account type only when the type is null. Above API 22 argument 2 is passed as the op package
 * name, and uid is passed as 0 at every level.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class getAccountsByTypeForPackage extends GetAccountHookedMethodHandler {
    public getAccountsByTypeForPackage(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Account[] accounts = null;
        if (Build.VERSION.SDK_INT <= 22) {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class), 0,
                    (String) getArgument(args, 1, String.class), null);
        } else {
            accounts = getFilteredAccounts(who, (String) getArgument(args, 0, String.class), 0,
                    (String) getArgument(args, 1, String.class),
                    (String) getArgument(args, 2, String.class));
        }
        return accounts;
    }
}
