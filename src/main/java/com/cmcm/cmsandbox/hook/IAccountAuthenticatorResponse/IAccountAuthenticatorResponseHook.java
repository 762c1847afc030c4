/*
 * Dynamic hook for an IAccountAuthenticatorResponse object that intercepts only onResult, handing
 * it to the onResult handler so returned intents can be redirected.
 */
package com.cmcm.cmsandbox.hook.IAccountAuthenticatorResponse;

import android.content.Context;

import com.cmcm.cmsandbox.hook.DynamicHook;

public class IAccountAuthenticatorResponseHook extends DynamicHook {
    public IAccountAuthenticatorResponseHook(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("onResult", new onResult(context));
    }
}
