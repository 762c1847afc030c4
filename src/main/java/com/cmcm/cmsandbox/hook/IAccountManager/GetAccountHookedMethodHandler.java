/*
 * Base for the getAccounts-style handlers. Instead of forwarding the caller's query, it fetches
 * every account of the sandbox's own account type from the real service. It returns only those
 * accounts whose stored name matches the requested type after the separator, each restored to its
 * original form. Subclasses pull type, uid and package names from their call arguments and return
 * this array as the call result.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.reflect.ReflectFieldReader;
import com.cmcm.sandbox.reflect.ServiceInvoker;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class GetAccountHookedMethodHandler extends BaseHookedMethodHandler {
    public GetAccountHookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    /**
     * The uid and opPackageName parameters are not read here; if the service call or package
     * lookup throws a caught exception, the returned array is empty.
     */
    protected Account[] getFilteredAccounts(Object who, String type, int uid,
                                          String packageName, String opPackageName) {

        List<Account> list = new ArrayList<Account>(1);

        try {
            Account[] accounts = null;
            // API 22 and below take only the account type; later levels also take a calling
            // package, here the host's.
            if (Build.VERSION.SDK_INT <= 22) {
                accounts = (Account[]) ServiceInvoker
                        .invoke(who, "getAccounts", "com.cmcm.sandbox.auth");
            } else {
                accounts = (Account[]) ServiceInvoker
                        .invoke(who, "getAccounts", "com.cmcm.sandbox.auth",
                                context.getPackageName());

            }

            // Without an explicit type, fall back to the package's restricted account type
            if (type == null) {
                PackageInfo info = null;
                if (packageName != null) {
                    info = context.getPackageManager().getPackageInfo(packageName, 0);
                }

                if (info != null) {
                    type = (String) ReflectFieldReader.readField(info, "restrictedAccountType");
                }
            }

            // Matching and restoring rely on each name having its original type joined after a
            // separator, as the account-replacing handlers write it.
            for (Account account : accounts) {
                if (SandboxHelper.equalsAfterSeparator(account.name, type)) {
                    list.add(SandboxHelper.restoreAccount(account));
                }
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return list.toArray(new Account[list.size()]);
    }
}
