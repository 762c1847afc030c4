/*
 * Account manager addAccount handler. Above API 17 it treats argument 1 as the account type, joins
 * the following argument with that type and broadcasts the type to the host package. The base
 * handler then sets argument 1 to the sandbox type and forwards the call. At API 17 and below
 * nothing extra happens.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;

import java.lang.reflect.Method;

public class addAccount extends ReplaceAccountHookedMethodHandler {
    public addAccount(Context hostContext) {
        super(hostContext);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            accountArgIndex = 1;
        }
    }

    @Override
    public Object onInvoke(Object who, Method method, Object[] args) throws Throwable {
        if(accountArgIndex != -1) {
            String type = (String) getArgument(args, accountArgIndex, String.class);
            String name = (String) getArgument(args, accountArgIndex + 1, String.class);
            args[accountArgIndex + 1] = SandboxHelper.joinWithSeparator(name, type);
            sendAddAccountBroadcast(type);
        }
        return super.onInvoke(who, method, args);
    }

    private void sendAddAccountBroadcast(String type) throws Throwable {
        Logger.log("addAccount", "send add account broadcast, type is " + type);
        Intent intent = new Intent("com.cmcm.sandbox.ACTION_ADD_ACCOUNT");
        intent.setPackage(context.getPackageName());
        intent.setData(Uri.parse("type://" + type));
        context.sendBroadcast(intent);
    }
}
