/*
 * Intercepts an authenticator's onResult callback. When its result bundle carries an intent whose
 * resolved activity belongs to a package installed in the sandbox, that intent is replaced with
 * one tagged for the component the sandbox resolves. The call then proceeds with the edited bundle
 * through the base handler. Results without a bundle or intent, or for packages outside the
 * sandbox, pass through untouched.
 */
package com.cmcm.cmsandbox.hook.IAccountAuthenticatorResponse;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.lang.reflect.Method;

public class onResult extends BaseHookedMethodHandler {
    public onResult(Context hostContext) {
        super(hostContext);
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        // Only the first argument is inspected; the bundle is edited in place, so the change
        // reaches the forwarded call.
        if (args.length > 0 && args[0] instanceof Bundle) {
            Bundle bundle = (Bundle) args[0];

            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null) {
                ActivityInfo info = null;
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
                if (resolveInfo != null) {
                    info = resolveInfo.activityInfo;
                }
                // Resolution uses the host's package manager, and only activities of
                // sandbox-installed packages are redirected.
                if (info != null && SandboxHelper.checkPackageInstalled(info.packageName)) {

                    // Redirect the returned intent to the sandboxed component
                    SandboxPackageManager.ResolvedComponent resolved =
                            SandboxPackageManager.getInstance().resolveComponent(intent);
                    ComponentName componentName = null;

                    if (resolved != null) {
                        componentName = new ComponentName(resolved.componentInfo.packageName,
                                resolved.componentInfo.name);
                    }
                    Intent newIntent = null;
                    if (componentName != null) {
                        newIntent = SandboxHelper.encodeTaggedIntent(intent, componentName);
                        // Flags start from the original intent; when the resolved intent carries
                        // the task reuse extra, a reset-if-needed start becomes a clear-task
                        // start.
                        int flags = intent.getFlags();
                        if (resolved.intent.getBooleanExtra("com.cmcm.sandbox.task_reuse", false)) {
                            flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
                            flags &= ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                        }
                        newIntent.setFlags(flags);
                        // When the activity belongs to the host package itself, NEW_TASK is added
                        // on top of the copied flags.
                        if (TextUtils.equals(context.getPackageName(), info.packageName)) {
                            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }

                    if (newIntent != null) {
                        bundle.putParcelable(AccountManager.KEY_INTENT, newIntent);
                    }
                }
            }
        }

        return super.onInvoke(who, method, args);
    }
}
