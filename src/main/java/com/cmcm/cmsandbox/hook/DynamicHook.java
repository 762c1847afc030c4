package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.sandbox.hook.BaseHookHandle;

/**
 * A hook of objects that turn up while the process runs (a callback, a session): install
 * registers the handlers, then hookObject wraps each object as it comes.
 */
public abstract class DynamicHook extends BaseHookHandle {

    public DynamicHook(Context hostContext) {
        super(hostContext);
    }

    protected abstract void registerHandlers();

    @Override
    protected void onSetup() {
        registerHandlers();
    }

    /**
     * install only registers the handlers. Objects are wrapped later, one at a time, through
     * hookObject.
     */
    public void install() throws Throwable {
        onSetup();
    }
}
