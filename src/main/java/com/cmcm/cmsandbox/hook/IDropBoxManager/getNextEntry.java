/*
 * Stands in for the dropbox getNextEntry call and returns null without reaching the real service,
 * so callers see no entry.
 */
package com.cmcm.cmsandbox.hook.IDropBoxManager;

import android.content.Context;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;

import java.lang.reflect.Method;

public class getNextEntry extends BaseHookedMethodHandler{

    public getNextEntry(Context context) {
        super(context);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return null;
    }
}
