package com.cmcm.sandbox.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.helper.Logger;
import com.cmcm.sandbox.PluginManagerService;
import com.cmcm.sandbox.report.PluginReporter;
import com.cmcm.sandbox.report.SandboxPaths;
import com.cmcm.sandbox.stub.ProxyStubActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of PluginManagerService: installs, lists, looks up, launches, stops, clears and
 * removes cloned packages. Until the service is connected the remote calls throw RemoteException,
 * and the checks answer false.
 */
public class SandboxPackageManager {

    private static final String TAG = "SandboxPackageManager";

    // Install results, as PluginReporter names them.
    private static final int INSTALL_SUCCEEDED = 1;
    private static final int ALREADY_EXISTS = -1;
    private static final int INVALID_APK = -2;
    private static final int INTERNAL_ERROR = -110;

    private static final SandboxPackageManager INSTANCE = new SandboxPackageManager();

    private Context context;

    /**
     * Volatile because the main thread sets it through the connection while any thread reads it.
     * It is null before connection and after a disconnect.
     */
    private volatile IPluginManager pluginManager;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            pluginManager = IPluginManager.Stub.asInterface(service);
            Logger.log(TAG, "plugin manager connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service's process is gone. The binding stays, so the system connects again once
            // the service restarts; until then calls throw RemoteException.
            pluginManager = null;
        }
    };

    /**
     * An activity of a clone and the intent that was resolved to it.
     */
    public static class ResolvedComponent {
        public final ComponentInfo componentInfo;
        public final Intent intent;

        public ResolvedComponent(ComponentInfo componentInfo, Intent intent) {
            this.componentInfo = componentInfo;
            this.intent = intent;
        }
    }

    public static SandboxPackageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Binds PluginManagerService, creating it when needed; the connection arrives later on the
     * main thread.
     */
    public void connectService() {
        // init must come first, or context is null here.
        context.bindService(new Intent(context, PluginManagerService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public boolean isServiceConnected() {
        return pluginManager != null;
    }

    public boolean isConnected() {
        return isServiceConnected();
    }

    private IPluginManager manager() throws RemoteException {
        // Read once into a local, so a disconnect between the check and the use cannot give null.
        IPluginManager manager = pluginManager;
        if (manager == null) {
            throw new RemoteException("PluginManagerService is not connected");
        }
        return manager;
    }

    /**
     * Clones a package installed on the device. Returns 1 on success, -1 when it is already
     * cloned, -2 when the device lacks it and -110 when it could not be recorded; each result is
     * told to PluginReporter.
     */
    public int installPackage(String packageName, int flags) throws RemoteException {
        IPluginManager manager = manager();
        int result;
        // The already-cloned check comes first, so a clone whose app has left the device still
        // reports -1.
        if (manager.isPluginInstalled(packageName)) {
            result = ALREADY_EXISTS;
        } else if (SandboxPaths.queryApplicationInfo(context, packageName) == null) {
            result = INVALID_APK;
        } else {
            // setPluginState returns nothing and logs its own failures, so success is judged by
            // asking again. -110 means the package vanished or the record could not be written.
            manager.setPluginState(packageName, flags);
            result = manager.isPluginInstalled(packageName) ? INSTALL_SUCCEEDED : INTERNAL_ERROR;
        }
        if (result == INSTALL_SUCCEEDED) {
            PluginReporter.reportInstalled(packageName);
        } else {
            PluginReporter.reportFailure(packageName, result);
        }
        return result;
    }

    public void removePackage(String packageName) throws RemoteException {
        manager().deletePlugin(packageName);
        // Reported even when nothing was cloned, since deletePlugin gives no result.
        PluginReporter.reportUninstalled(packageName);
    }

    public void forceStopPackage(String packageName) throws RemoteException {
        manager().stopPlugin(packageName);
    }

    public void clearPackageData(String packageName, int userId) throws RemoteException {
        manager().clearPluginData(packageName);
    }

    public List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
        return manager().getInstalledPackages(flags);
    }

    public List<PackageInfo> getClonedPackages(int flags) throws RemoteException {
        return getInstalledPackages(flags);
    }

    /**
     * The names of the cloned packages.
     */
    public List<String> getInstalledPackages() throws RemoteException {
        return manager().getAllPluginNames();
    }

    public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
        return manager().getPackageInfo(packageName, flags);
    }

    /**
     * The tagged intent that starts the clone, or null when it is not cloned or has no launcher
     * activity.
     */
    public Intent getLaunchIntent(String packageName) throws RemoteException {
        return manager().getLaunchIntent(packageName);
    }

    public boolean checkPackage(String packageName) throws RemoteException {
        return manager().isPluginInstalled(packageName);
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            return checkPackage(packageName);
        } catch (RemoteException e) {
            return false;
        }
    }

    public boolean isInstalled(String packageName) {
        return isPackageInstalled(packageName);
    }

    /**
     * The clone activity on top: the one that the resumed stub activity runs, or null when no
     * clone's stub is resumed.
     */
    public ActivityInfo getTopRunningActivityInfo() throws RemoteException {
        ComponentName top = ProxyStubActivity.getTopComponent();
        // Null when the top component's package is not cloned.
        return top != null ? manager().getActivityInfo(top, 0) : null;
    }

    public List<String> getPackagesForPid(int pid) throws RemoteException {
        IPluginManager manager = manager();
        List<String> result = new ArrayList<String>();
        // Names are fetched once; each name costs one more remote call.
        for (String name : manager.getAllPluginNames()) {
            if (manager.getPluginPid(name, 0) == pid) {
                result.add(name);
            }
        }
        return result;
    }

    public ServiceInfo resolveService(Intent intent) throws RemoteException {
        return manager().resolveServiceIntent(intent);
    }

    /**
     * The clone activity an intent resolves to, or null when it resolves to no clone.
     */
    public ResolvedComponent resolveComponent(Intent intent) throws RemoteException {
        // resolvedType is null and flags are 0. The intent goes into the result as given.
        ResolveInfo info = manager().resolveIntent(intent, null, 0);
        return info != null ? new ResolvedComponent(info.activityInfo, intent) : null;
    }
}
