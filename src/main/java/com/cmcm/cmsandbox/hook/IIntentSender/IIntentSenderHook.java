/*
 * Dynamically hooks intent sender objects and routes only their send calls to a handler that
 * clears a string argument first.
 */
package com.cmcm.cmsandbox.hook.IIntentSender;

import android.content.Context;

import com.cmcm.cmsandbox.hook.DynamicHook;

public class IIntentSenderHook extends DynamicHook {
    public IIntentSenderHook(Context context) {
        super(context);
    }
    @Override
    protected void registerHandlers() {
        handlers.put("send",new send(context));

    }
}
