/*
 * Registers itself with the hook registry under the job scheduler service name together with a
 * compat class, and routes schedule calls to a handler that rewrites the job before it is passed
 * on.
 */
package com.cmcm.cmsandbox.hook.IJobScheduler;

import android.content.Context;

import com.cmcm.cmsandbox.helper.compat.IJobSchedulerCompat;
import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.StaticHook;

public class IJobSchedulerHook extends StaticHook {

    public IJobSchedulerHook(Context hostContext) {
        super(hostContext);
    }

    @Override
    protected void registerHandlers() {
        handlers.put("schedule", new schedule(context));
    }

    @Override
    protected void install() throws Throwable {
        HookRegistry.getInstance().register(Context.JOB_SCHEDULER_SERVICE, this, IJobSchedulerCompat.class);
    }
}
