/*
 * Rewrites account manager call arguments so that sandboxed apps act on accounts stored under the
 * single sandbox account type, then forwards the call. Each Account not already of that type
 * becomes a sandbox-type account whose name joins the original name and type. A string naming a
 * sandbox-installed package becomes the host package name, and a subclass may force one argument
 * to the sandbox type by index.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;

import java.lang.reflect.Method;

public class ReplaceAccountHookedMethodHandler extends BaseHookedMethodHandler {
    // Index of the account type argument replaced with the sandbox type, or -1 for none
    protected int accountArgIndex = -1;

    public ReplaceAccountHookedMethodHandler(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; ++i) {
                if (args[i] != null) {
                    if (args[i] instanceof Account) {
                        Account account = (Account) args[i];
                        // Accounts already of the sandbox type are left alone, so a name is never
                        // joined twice.
                        if(account != null && !"com.cmcm.sandbox.auth".equals(account.type)) {
                            args[i] = new Account(SandboxHelper.joinWithSeparator(account.name, account.type), "com.cmcm.sandbox.auth");
                        }
                    } else if (args[i] instanceof String && SandboxHelper.checkPackageInstalled((String) args[i])) {
                        args[i] = context.getPackageName();
                    } else if (args[i] instanceof Bundle) {
                    }
                }
            }

            // Applied after the loop, so it overrides any package-name replacement made at the
            // same index.
            if (accountArgIndex != -1) {
                args[accountArgIndex] = "com.cmcm.sandbox.auth";
            }
        }

        Logger.log("ReplaceAccountHookedMethodHandler", "before invoke: " + method.getName());
        return super.onInvoke(who, method, args);
    }

}
