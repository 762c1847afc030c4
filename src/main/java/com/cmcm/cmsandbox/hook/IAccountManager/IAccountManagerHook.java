/*
 * Static hook over the account manager service that maps each intercepted method name to the
 * handler that rewrites its arguments or answer. Most calls go through the generic
 * account-replacing handler, which moves accounts into the sandbox account type. Account queries
 * get filtering handlers, and a few calls get subclasses that also force a type argument by index
 * or rewrite a name. install registers the hook under the service name account in the registry,
 * with the compat class passed along.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.content.Context;

import com.cmcm.cmsandbox.helper.compat.IAccountManagerCompat;
import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.StaticHook;

public class IAccountManagerHook extends StaticHook {

    public IAccountManagerHook(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("getPassword", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("getUserData", new ReplaceAccountHookedMethodHandler(context));

        // getAuthenticatorTypes gets the plain base handler, so no argument rewriting is done
        // before the base handling.
        handlers.put("getAuthenticatorTypes", new BaseHookedMethodHandler(context));

        // The four account queries never forward the caller's type; they return filtered sandbox
        // accounts instead.
        handlers.put("getAccounts", new getAccounts(context));

        handlers.put("getAccountsForPackage", new getAccountsForPackage(context));

        handlers.put("getAccountsByTypeForPackage", new getAccountsByTypeForPackage(context));

        handlers.put("getAccountsAsUser", new getAccountsAsUser(context));

        handlers.put("hasFeatures", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("getAccountsByFeatures", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("addAccountExplicitly", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("removeAccount", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("removeAccountAsUser", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("removeAccountExplicitly", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("copyAccountToUser", new ReplaceAccountHookedMethodHandler(context));

        // invalidateAuthToken has no Account argument, so its handler sets argument 0, the account
        // type, to the sandbox type by index.
        handlers.put("invalidateAuthToken", new invalidateAuthToken(context));

        handlers.put("peekAuthToken", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("setAuthToken", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("setPassword", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("clearPassword", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("setUserData", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("updateAppPermission", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("getAuthToken", new ReplaceAccountHookedMethodHandler(context));

        // addAccount also joins the argument after the type with that type and sends a broadcast
        // naming the type.
        handlers.put("addAccount", new addAccount(context));

        handlers.put("addAccountAsUser", new addAccountAsUser(context));

        handlers.put("updateCredentials", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("editProperties", new editProperties(context));

        handlers.put("confirmCredentialsAsUser", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("accountAuthenticated", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("getAuthTokenLabel", new getAuthTokenLabel(context));

        handlers.put("addSharedAccountAsUser", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("removeSharedAccountAsUser", new ReplaceAccountHookedMethodHandler(context));

        // Both rename handlers join the new name with the old account's type before the usual
        // replacement.
        handlers.put("renameAccount", new renameAccount(context));

        handlers.put("getPreviousName", new ReplaceAccountHookedMethodHandler(context));

        handlers.put("renameSharedAccountAsUser", new renameSharedAccountAsUser(context));
    }

    @Override
    protected void install() throws Throwable {
        HookRegistry.getInstance().register("account", this,
                IAccountManagerCompat.class);
    }
}
