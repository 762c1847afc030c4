package com.cmcm.multiaccount.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.RemoteException;

import com.cmcm.sandbox.PluginManagerService;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.report.SandboxPaths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app and Robolectric leaves out.
 */
public final class TestHost {

    private TestHost() {
    }

    /**
     * Creates the app's own service and hands its binder to whoever binds it, as Android does.
     */
    public static <T extends Service> T bindService(Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /**
     * The sandbox as a new process finds it: its folder is looked up afresh (SandboxPaths keeps
     * it for the process) and PluginManagerService is there to bind.
     */
    public static PluginManagerService startSandbox() {
        ReflectionHelpers.setStaticField(SandboxPaths.class, "sandboxDir", null);
        return bindService(PluginManagerService.class);
    }

    /**
     * Installs an app on the device with one launcher activity, and returns that activity.
     */
    public static ComponentName installApp(String packageName) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return main;
    }

    /**
     * The app's clone of an app on the device, installed into a started sandbox that the app is
     * connected to.
     */
    public static void cloneApp(String packageName) throws RemoteException {
        installApp(packageName);
        startSandbox();
        SandboxPackageManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();
        SandboxPackageManager.getInstance().installPackage(packageName, 0);
    }
}
