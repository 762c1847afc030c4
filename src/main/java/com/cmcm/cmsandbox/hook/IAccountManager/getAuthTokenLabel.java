/*
 * Forces argument 1 of getAuthTokenLabel to the sandbox account type before forwarding.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.content.Context;

public class getAuthTokenLabel extends ReplaceAccountHookedMethodHandler {
    public getAuthTokenLabel(Context hostContext) {
        super(hostContext);
        accountArgIndex = 1;
    }
}
