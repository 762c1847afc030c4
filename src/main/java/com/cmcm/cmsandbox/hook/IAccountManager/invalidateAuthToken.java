/*
 * Forces argument 0 of invalidateAuthToken, its account type, to the sandbox account type before
 * forwarding.
 */
package com.cmcm.cmsandbox.hook.IAccountManager;

import android.content.Context;

public class invalidateAuthToken extends ReplaceAccountHookedMethodHandler {
    public invalidateAuthToken(Context hostContext) {
        super(hostContext);
        accountArgIndex = 0;
    }
}
