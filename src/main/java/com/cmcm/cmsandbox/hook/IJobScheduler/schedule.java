/*
 * Rewrites a JobInfo before it reaches the job scheduler, so that a job for a sandbox-installed
 * package targets the resolved service and carries a combined id. The handler validates the job,
 * resolves its service through the sandbox package manager, patches jobId and service by
 * reflection, and then passes the call to the base handler.
 */
package com.cmcm.cmsandbox.hook.IJobScheduler;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import com.cmcm.cmsandbox.hook.BaseHookedMethodHandler;
import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.reflect.ReflectFieldReader;

import java.lang.reflect.Method;

public class schedule extends BaseHookedMethodHandler {
    public schedule(Context context) {
        super(context);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         if (args != null && args.length > 0 && args[0] instanceof JobInfo) {
            JobInfo jobInfo = (JobInfo) args[0];
            // An invalid job is never scheduled; the handler returns 1 without calling the real
            // service.
            if (!SandboxHelper.isValidJobInfo(jobInfo)) {
                Logger.warn("schedule", jobInfo + "can't be hooked");
                return 1;
            }
            ComponentName component = jobInfo.getService();
            // Only jobs whose service belongs to a package installed in the sandbox are rewritten;
            // all others go through untouched.
            if (component != null && SandboxPackageManager.getInstance().isInstalled(component.getPackageName())) {
                Intent intent = new Intent();
                intent.setComponent(component);
                ServiceInfo service = queryServiceInfo(intent);
                if (service != null) {
                    ComponentName cachedComponent = new ComponentName(service.packageName, service.name);
                    // A negative index is logged and the original job id is kept, but the service
                    // component is still replaced below.
                    int jobIndex = SandboxHelper.getJobServiceId(intent);
                    if (jobIndex >= 0) {
                        ReflectFieldReader.set(jobInfo, "jobId", SandboxHelper.combineIds(jobInfo.getId(), jobIndex));
                    } else {
                        Logger.error("schedule", "Invalid service job id:" + jobIndex);
                    }
                    ReflectFieldReader.set(jobInfo, "service", cachedComponent);
                }
            }
        }
        return super.invoke(proxy, method, args);
    }


    /**
     * Returns null for a null intent, an unresolved intent or a resolver exception; the exception
     * is printed, not rethrown.
     */
    private static ServiceInfo queryServiceInfo(Intent intent) {
        if (intent != null) {
            try {
                 ServiceInfo serviceInfo = SandboxPackageManager.getInstance().resolveService(intent);
                if (serviceInfo != null) {
                    return serviceInfo;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
