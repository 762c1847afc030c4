package com.cmcm.cmsandbox.hook;

import android.content.Context;

import com.cmcm.sandbox.hook.BaseHookHandle;

/**
 * A hook of a system service that is installed once for the process: install finds the service
 * (mostly through HookRegistry.register) and puts the hooked proxy where the process looks it up.
 */
public abstract class StaticHook extends BaseHookHandle {

    /**
     * The real service object.
     */
    protected Object service;

    public StaticHook(Context hostContext) {
        super(hostContext);
    }

    protected abstract void registerHandlers();

    /**
     * Called once per process through HookRegistry.install, which logs a failure.
     */
    protected abstract void install() throws Throwable;

    @Override
    protected void onSetup() {
        registerHandlers();
    }

    /**
     * Keeps the real service, registers the handlers (they may read it) and returns its hooked
     * proxy.
     */
    public Object hookService(Object service) {
        // Set before onSetup, so that handlers registered there can read the real service.
        this.service = service;
        onSetup();
        return hookObject(service);
    }
}
