package com.cmcm.cmsandbox.helper;

import android.content.Context;
import android.os.Handler;

import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.report.PluginReporter;

/**
 * The app's side of the sandbox, set up by the application: init(Context) when the base context
 * is attached, init(Context, Handler) in onCreate, which also hands the app's handler to
 * PluginReporter and connects to PluginManagerService.
 */
public class SandboxHelper {

    private static final SandboxHelper INSTANCE = new SandboxHelper();

    /**
     * The one instance for the process; both init calls go to it.
     */
    public static SandboxHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        com.cmcm.helper.SandboxHelper.setContext(context);
        SandboxPackageManager.getInstance().init(context);
    }

    /**
     * Runs init(context) first, so the package manager has its context before connectService runs.
     * The handler reaches PluginReporter before the service connects.
     */
    public void init(Context context, Handler handler) {
        init(context);
        PluginReporter.setHandler(handler);
        SandboxPackageManager.getInstance().connectService();
    }
}
