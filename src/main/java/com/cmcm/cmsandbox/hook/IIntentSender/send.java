/*
 * Forwards intent sender send calls after clearing one argument.
 */
package com.cmcm.cmsandbox.hook.IIntentSender;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.Method;

public  class send extends BaseHookedMethodHandler {
        public send(Context context) {
            super(context);
        }
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A String in the fifth slot is set to null before the base handler runs; shorter argument
        // arrays pass through unchanged.
        if (args.length > 4 && args[4] instanceof String) {
            args[4] = null;
        }
        return super.invoke(proxy, method, args);
    }
}
