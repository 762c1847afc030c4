/*
 * Answers getAccountsForPackage with filtered sandbox accounts, passing no type so the type comes
 * from the package's restricted account type. Argument 0 is the package name and argument 1 the
 * uid; above API 22 argument 2 is the op package name.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

public class getAccountsForPackage extends GetAccountHookedMethodHandler {
    public getAccountsForPackage(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        Account[] accounts = null;
        if (Build.VERSION.SDK_INT <= 22) {
            String packageName = (String) getArgument(args, 0, String.class);
            // If this argument comes back null, unboxing it into an int throws
            // NullPointerException.
            int uid = (Integer) getArgument(args, 1, Integer.class);
            accounts = getFilteredAccounts(who, null, uid, packageName, null);
        } else {
            String packageName = (String) getArgument(args, 0, String.class);
            int uid = (Integer) getArgument(args, 1, Integer.class);
            String opPackageName = (String) getArgument(args, 2, String.class);
            accounts = getFilteredAccounts(who, null, uid, packageName, opPackageName);
        }
        return accounts;
    }
}
