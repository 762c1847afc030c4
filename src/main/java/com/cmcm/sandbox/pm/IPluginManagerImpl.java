/*
 * Keeps the sandbox's registry of cloned packages, a map from package name to the PackageInfo
 * taken from the device's package manager, and serves it over binder to PluginManagerService's
 * clients. onCreate fills the map from the record file in each clone's folder and then marks the
 * manager started. setPluginState writes a record and adds an entry, and deletePlugin removes
 * both. Activity and service resolution ask the device's package manager and keep an answer only
 * when its package is in the map. Listener and callback binders are held in RemoteCallbackLists
 * until onDestroy kills them.
 */
package com.cmcm.sandbox.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteCallbackList;

import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.report.SandboxPaths;
import com.cmcm.sandbox.stub.ProxyStubActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The plugin manager that PluginManagerService binds: it keeps the cloned packages. A clone is
 * recorded from the PackageInfo of the app installed on the device, and that record is kept in the
 * clone's folder of the sandbox (SandboxPaths), beside its data folder, so clones survive a restart.
 *
 * Running a clone's own code (stub components, its processes and activities) is the engine's part,
 * a plain stand-in here: a clone's launch runs in the stub activity ProxyStubActivity (stubs/), and
 * the other calls that serve the engine answer that nothing of a clone runs.
 */
public class IPluginManagerImpl extends IPluginManager.Stub {

    private static final String TAG = "IPluginManagerImpl";

    /**
     * Name of the record file in each clone's folder; onCreate reads only folders holding a file
     * of this name, so renaming it drops earlier clones on the next start.
     */
    private static final String RECORD_FILE = "package.info";

    private static final String ACTION_PACKAGE_ADDED = "com.cmcm.doirplugin.PACKAGE_ADDED";

    private static final String ACTION_PACKAGE_REMOVED = "com.cmcm.doirplugin.PACKAGE_REMOVED";

    /**
     * Makes the recorded PackageInfo carry the activity, service, receiver and provider arrays
     * besides the application info.
     */
    private static final int RECORD_FLAGS = PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS;

    private final Context context;

    /**
     * Keyed by package name; the TreeMap keeps keys sorted, so getPluginNames lists them in that
     * order and getPluginNameAt indexes by it. Each access locks the map itself, because binder
     * calls can arrive on several threads at once.
     */
    private final Map<String, PackageInfo> packages = new TreeMap<String, PackageInfo>();

    /**
     * RemoteCallbackList drops a binder when its process dies, and after kill() every register
     * call returns false.
     */
    private final RemoteCallbackList<IPluginListener> listeners = new RemoteCallbackList<IPluginListener>();

    private final RemoteCallbackList<IPluginCallback> callbacks = new RemoteCallbackList<IPluginCallback>();

    /**
     * Volatile so isReady and isStarted on binder threads see the value that onCreate and
     * onDestroy write, without taking a lock.
     */
    private volatile boolean started = false;

    public IPluginManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Loads the clones recorded in the sandbox's folders; a record that cannot be read is skipped.
     */
    public void onCreate() {
        // listFiles gives null when the sandbox folder is missing or not a folder; then no clones
        // load, but the manager still counts as started.
        File[] dirs = new File(SandboxPaths.getSandboxPath(context)).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File record = new File(dir, RECORD_FILE);
                if (!record.isFile()) {
                    continue;
                }
                // Taken from the Parcel pool and handed back in finally, so a failed read does not
                // leak it.
                Parcel parcel = Parcel.obtain();
                try {
                    byte[] bytes = SandboxHelper.readBytes(record);
                    parcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end of the data; it must be reset
                    // to 0 before createFromParcel reads the PackageInfo back.
                    parcel.setDataPosition(0);
                    PackageInfo info = PackageInfo.CREATOR.createFromParcel(parcel);
                    synchronized (packages) {
                        // The key comes from the record's packageName, not from the folder's name;
                        // if two folders hold records for one package, the folder listed later
                        // wins.
                        packages.put(info.packageName, info);
                    }
                } catch (Exception e) {
                    // A record that cannot be read is only logged; the remaining folders are still
                    // read.
                    Logger.w(TAG, "bad record " + record, e);
                } finally {
                    parcel.recycle();
                }
            }
        }
        // Set only after all records load, so isReady stays false while loading runs.
        started = true;
    }

    public void onDestroy() {
        // Cleared first, so isReady answers false while the binder lists are being killed.
        started = false;
        listeners.kill();
        callbacks.kill();
    }

    /**
     * A null name answers null without touching the map, because a TreeMap with natural ordering
     * throws NullPointerException on a null key.
     */
    private PackageInfo find(String packageName) {
        synchronized (packages) {
            return packageName == null ? null : packages.get(packageName);
        }
    }

    /**
     * Copies under the lock, so callers iterate without holding it and later installs or deletes
     * do not change the returned list.
     */
    private List<PackageInfo> all() {
        synchronized (packages) {
            return new ArrayList<PackageInfo>(packages.values());
        }
    }

    /**
     * Installs the package into the sandbox: records the PackageInfo of the app installed on the
     * device and makes the clone's data folder, then announces it. A package missing from the
     * device is not recorded.
     */
    @Override
    public void setPluginState(String plugin, int flags) {
        PackageInfo info;
        try {
            // The record comes from the app installed on the device; when it is missing nothing is
            // written or broadcast, and SandboxPackageManager.installPackage then reports -110.
            info = context.getPackageManager().getPackageInfo(plugin, RECORD_FLAGS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(TAG, plugin + " is not installed on the device");
            return;
        }
        Parcel parcel = Parcel.obtain();
        try {
            info.writeToParcel(parcel, 0);
            // The record is written before the map entry is added, so an IOException here leaves
            // the map unchanged and sends no broadcast.
            SandboxHelper.writeBytes(new File(SandboxPaths.getPluginPath(context, plugin), RECORD_FILE),
                    parcel.marshall());
            // The return value is unused; the call is made so that the clone's data folder exists.
            SandboxPaths.getPluginDataPath(context, plugin);
            synchronized (packages) {
                // Replaces any earlier entry of the same name; installPackage checks
                // isPluginInstalled first and so reaches this only for new names.
                packages.put(plugin, info);
            }
            // Sent after the map holds the entry, so a receiver that asks back about the package
            // finds it.
            context.sendBroadcast(new Intent(ACTION_PACKAGE_ADDED, Uri.parse("package://" + plugin)));
        } catch (IOException e) {
            Logger.w(TAG, "cannot record " + plugin, e);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void deletePlugin(String name) {
        PackageInfo removed;
        synchronized (packages) {
            removed = packages.remove(name);
        }
        // The folder is deleted even when no entry was removed, but the removal broadcast goes out
        // only when one was.
        SandboxHelper.deletePath(SandboxPaths.getPluginPath(context, name));
        if (removed != null) {
            context.sendBroadcast(new Intent(ACTION_PACKAGE_REMOVED, Uri.parse("package://" + name)));
        }
    }

    @Override
    public void clearPluginData(String plugins) {
        // Deletes only the data folder; the record and the map entry stay, so the package remains
        // cloned.
        if (find(plugins) != null) {
            SandboxHelper.deletePath(SandboxPaths.getPluginDataPath(context, plugins));
        }
    }

    /**
     * The clone's launcher activity as an intent tagged at the app's first stub activity, which
     * runs it; null when the clone, its launcher activity or a stub is missing.
     */
    @Override
    public Intent getLaunchIntent(String plugin) {
        if (find(plugin) == null) {
            return null;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(plugin);
        // The first stub activity always carries the launch; for example, with two stubs the
        // tagged intent names stubs.get(0)'s package and class, and IActivityManagerHookHandle
        // later restores the clone's own intent from it.
        List<ActivityInfo> stubs = SandboxHelper.getProxyStubActivities(context);
        if (launch == null || stubs.isEmpty()) {
            return null;
        }
        return SandboxHelper.encodeTaggedIntent(launch, new ComponentName(stubs.get(0).packageName, stubs.get(0).name));
    }

    /**
     * A cloned package's activity, or null when the package is not cloned or has no such activity.
     */
    @Override
    public ActivityInfo getActivityInfo(ComponentName componentName, int flags) {
        if (componentName == null || find(componentName.getPackageName()) == null) {
            return null;
        }
        try {
            // The device's package manager answers, since the clone's record was taken from the
            // app installed there.
            return context.getPackageManager().getActivityInfo(componentName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void stopPlugin(String plugin) {
        // Stopping and the running check both go to ProxyStubActivity, which hosts clones'
        // launches.
        ProxyStubActivity.stop(plugin);
    }

    @Override
    public boolean isPluginRunning(String plugin) {
        return ProxyStubActivity.isRunning(plugin);
    }

    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        // Resolves over the device's packages and keeps the answer only for a clone; an intent
        // that resolves to an app that is not cloned gives null.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, flags);
        return info != null && info.activityInfo != null && find(info.activityInfo.packageName) != null
                ? info : null;
    }

    @Override
    public ServiceInfo resolveServiceIntent(Intent intent) {
        // Asked with flags 0 and filtered the same way as resolveIntent, returning only the
        // ServiceInfo.
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        return info != null && info.serviceInfo != null && find(info.serviceInfo.packageName) != null
                ? info.serviceInfo : null;
    }

    @Override
    public boolean isPluginInstalled(String pkg) {
        return find(pkg) != null;
    }

    @Override
    public boolean isPluginEnabled(String pkg) {
        // Enabled and registered both mean recorded here, as isPluginInstalled answers.
        return isPluginInstalled(pkg);
    }

    @Override
    public boolean isPluginRegistered(String plugin) {
        return isPluginInstalled(plugin);
    }

    @Override
    public PackageInfo getPackageInfo(String plugin, int userId) {
        // Every userId gets the same record, kept as it was when the package was cloned.
        return find(plugin);
    }

    @Override
    public PackageInfo getPackageInfoForUser(String packageName, int userId) {
        return find(packageName);
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageInfo info = find(packageName);
        return info != null ? info.applicationInfo : null;
    }

    @Override
    public int getPluginVersion(String plugin) {
        PackageInfo info = find(plugin);
        // -1 when not cloned. The version is the one recorded at clone time; a later update of the
        // device's app shows only after setPluginState runs again.
        return info != null ? info.versionCode : -1;
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int userId) {
        return all();
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(int userId) {
        List<ApplicationInfo> list = new ArrayList<ApplicationInfo>();
        // The order follows the map's sorted keys, matching getPluginNames.
        for (PackageInfo info : all()) {
            list.add(info.applicationInfo);
        }
        return list;
    }

    @Override
    public List<String> getPluginNames(int userId) {
        synchronized (packages) {
            return new ArrayList<String>(packages.keySet());
        }
    }

    @Override
    public List<String> getAllPluginNames() {
        // The userId passed is not used by getPluginNames, so 0 here changes nothing.
        return getPluginNames(0);
    }

    @Override
    public int getPluginCount() {
        synchronized (packages) {
            return packages.size();
        }
    }

    @Override
    public String getPluginNameAt(int index) {
        List<String> names = getPluginNames(0);
        // Indexes a fresh sorted snapshot; with three clones, index 3 or -1 gives null. The map
        // may change between getPluginCount and this call, shifting the indices.
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    @Override
    public String getPluginPath() {
        return SandboxPaths.getSandboxPath(context);
    }

    @Override
    public boolean isReady() {
        return started;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean registerListener(IPluginListener listener) {
        // A null listener is refused before it reaches the list.
        return listener != null && listeners.register(listener);
    }

    @Override
    public boolean unregisterListener(IPluginListener listener) {
        return listener != null && listeners.unregister(listener);
    }

    @Override
    public void registerCallback(String plugin, IPluginCallback callback) {
        if (callback != null) {
            // The plugin name is stored as the binder's cookie.
            callbacks.register(callback, plugin);
        }
    }

    @Override
    public void unregisterCallback(String plugin, IPluginCallback callback) {
        if (callback != null) {
            // Removal goes by binder alone; the plugin name passed is not checked.
            callbacks.unregister(callback);
        }
    }

    // The engine's part (a stand-in): stub components, running processes and activities of clones.
    // None of a clone's own code runs here, so these find nothing, and report no process.

    @Override public int getStateFlags(String packageName, int flags, int userId) { return 0; }
    @Override public List<ResolveInfo> queryIntentActivities(Intent template, String type, int flags) { return Collections.emptyList(); }
    @Override public List<ResolveInfo> queryBroadcastReceivers(Intent template, String type, int flags) { return Collections.emptyList(); }
    @Override public List<ResolveInfo> queryServices(Intent template, String type, int flags) { return Collections.emptyList(); }
    @Override public List<ResolveInfo> queryContentProviders(Intent template, String type, int flags) { return Collections.emptyList(); }
    @Override public ActivityInfo resolveActivity(Intent intent) { return null; }
    @Override public ResolveInfo resolveBroadcast(Intent broadcast, String type, int flags) { return null; }
    @Override public ActivityInfo getReceiverInfo(ComponentName componentName, int flags) { return null; }
    @Override public ServiceInfo getServiceInfo(ServiceInfo service) { return null; }
    @Override public ProviderInfo getProviderInfo(String auth) { return null; }
    @Override public ProviderInfo getProviderByAuthority(String auth, int flags) { return null; }
    @Override public ProviderInfo getProviderInfoByName(ComponentName componentName, int flags) { return null; }
    @Override public List<ProviderInfo> getProviders(String packageName, int flags) { return Collections.emptyList(); }
    @Override public ActivityInfo getActivityInfoByName(String packageName, String className) { return null; }
    @Override public ActivityInfo getActivityByAlias(String packageName, String alias) { return null; }
    @Override public ServiceInfo getRunningService(ServiceInfo service) { return null; }
    @Override public ServiceInfo getServiceInfoByName(ComponentName componentName, int flags) { return null; }
    @Override public ActivityInfo getHomeActivity() { return null; }
    @Override public ActivityInfo findActivity(ComponentName part, ComponentName whole) { return null; }
    @Override public ActivityInfo processActivity(ActivityInfo activityInfo, Bundle meta) { return null; }
    @Override public ServiceInfo getServiceAt(int index) { return null; }
    @Override public ServiceInfo mergeServiceInfo(ServiceInfo origService, ServiceInfo blockService) { return null; }
    @Override public ProviderInfo mergeProviderInfo(ProviderInfo origProvider, ProviderInfo blockProvider) { return null; }
    @Override public void replaceActivity(ActivityInfo activityInfo, ActivityInfo resultInfo) { }
    @Override public void forwardActivity(ActivityInfo activityInfo, ActivityInfo forwardInfo, Intent intent) { }
    @Override public void moveActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) { }
    @Override public void updateActivity(ActivityInfo activityInfo, ActivityInfo requestInfo) { }
    @Override public void removeActivity(ActivityInfo activityInfo) { }
    @Override public void updateProvider(ProviderInfo origProvider, ProviderInfo blockProvider) { }
    @Override public void updateService(ServiceInfo origService, ServiceInfo blockService) { }
    @Override public void moveService(ServiceInfo origService, ServiceInfo blockService) { }
    @Override public ServiceInfo queryServiceIntent(Intent intent) { return null; }
    @Override public ServiceInfo findService(ServiceInfo service) { return null; }
    @Override public List<IntentFilter> getIntentFilters(ActivityInfo component) { return Collections.emptyList(); }
    @Override public int getPluginStatus(String plugin, String mode, int flags) { return -1; }
    @Override public int getPluginUid(String packageName, int userId) { return -1; }
    /**
     * Answers 0 for every package, so SandboxPackageManager.getPackagesForPid lists every clone
     * when asked for pid 0 and none for any other pid.
     */
    @Override public int getPluginPid(String packageName, int userId) { return 0; }
    @Override public List<ActivityInfo> getPluginActivities(String plugin, int flags) { return Collections.emptyList(); }
    @Override public PermissionInfo getPermissionInfo(String name, int flags) { return null; }
    @Override public List<PermissionInfo> getPermissionsByGroup(String group, int flags) { return Collections.emptyList(); }
    @Override public PermissionGroupInfo getPermissionGroup(String group, int flags) { return null; }
    @Override public List<PermissionGroupInfo> getPermissionGroups(int flags) { return Collections.emptyList(); }
    @Override public void grantPermission(String pluginKey, String permission, String callingPkg) { }
    @Override public void clearPluginCache(String plugin) { }
    @Override public boolean isPluginLoaded(String plugin) { return false; }
    @Override public int checkSignature(String pkg1, String pkg2) { return -1; }
    @Override public void killPlugin(int uid) { }
    @Override public void sendCommand(int dest, int cmd, Bundle data) { }
}
