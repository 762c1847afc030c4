package com.cmcm.sandbox;

import android.app.ActivityThread;
import android.app.ContentProviderHolder;
import android.content.ContentProvider;
import android.content.Context;
import android.content.IContentProvider;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.UserHandle;

import com.cmcm.cmsandbox.hook.HookRegistry;
import com.cmcm.cmsandbox.hook.IAccountManager.IAccountManagerHook;
import com.cmcm.cmsandbox.hook.IDropBoxManager.IDropBoxManagerHook;
import com.cmcm.cmsandbox.hook.IJobScheduler.IJobSchedulerHook;
import com.cmcm.cmsandbox.hook.IPackageInstaller.IPackageInstallerHook;
import com.cmcm.cmsandbox.hook.IPhoneSubInfo.IPhoneSubInfoHook;
import com.cmcm.cmsandbox.hook.IPowerManager.IPowerManagerHook;
import com.cmcm.cmsandbox.hook.ITelephony.ITelephonyHook;
import com.cmcm.helper.Logger;
import com.cmcm.helper.SandboxHelper;
import com.cmcm.sandbox.hook.handle.ContentProviderHookHandle;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.cmcm.sandbox.reflect.ReflectFieldReader;
import com.cmcm.sandbox.report.PluginReporter;
import com.cmcm.sandbox.report.ReportSession;
import com.cmcm.sandbox.report.SandboxPaths;

import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Starts a cloned app's process (PluginApplication): connects it to the plugin manager, points
 * its external storage into the sandbox and installs the service hooks. Loading the clone's own
 * code is the engine's part, a stand-in: the base context that PluginApplication gets names the
 * cloned package, which the report session keeps; the rest works with the process's application,
 * the app's own, the package that the system knows.
 */
public class PluginProcessManager {

    private static final String TAG = "PluginProcessManager";

    private static final String[] HOOKED_AUTHORITIES = {"media", "downloads", "settings"};

    private static final PluginProcessManager INSTANCE = new PluginProcessManager();

    public static PluginProcessManager getInstance() {
        return INSTANCE;
    }

    /**
     * The package name is read from base, which names the cloned package. The helpers and the
     * package manager get the process's application instead. ReportSession must be filled here,
     * because redirectExternalStorage reads it in onCreate.
     */
    public void onAttachBaseContext(Context base) {
        ReportSession.setPackageName(base.getPackageName());
        SandboxHelper.setContext(ActivityThread.currentApplication());
        SandboxPackageManager.getInstance().init(ActivityThread.currentApplication());
    }

    /**
     * Must follow onAttachBaseContext, since connectService binds through the context given to
     * init there. The connection only arrives later, on the main thread. hookPackageInstaller and
     * hookProvider log their own failures and go on, so one missing field leaves the other hooks
     * in place.
     */
    public void onCreate(Context base, Handler handler) {
        Context context = ActivityThread.currentApplication();
        PluginReporter.setHandler(handler);
        SandboxPackageManager.getInstance().connectService();
        redirectExternalStorage(context);

        HookRegistry registry = HookRegistry.getInstance();
        registry.install(new IAccountManagerHook(context));
        registry.install(new IDropBoxManagerHook(context));
        registry.install(new IJobSchedulerHook(context));
        registry.install(new IPhoneSubInfoHook(context));
        registry.install(new IPowerManagerHook(context));
        registry.install(new ITelephonyHook(context));
        hookPackageInstaller(context);
        for (String authority : HOOKED_AUTHORITIES) {
            hookProvider(context, authority);
        }
    }

    /**
     * The clone sees the sandbox's sdcard folder as external storage (SandboxJNI's native path
     * redirection; without the native library nothing is redirected).
     */
    private void redirectExternalStorage(Context context) {
        try {
            // Uses the cloned package name stored in onAttachBaseContext. Any Throwable, including
            // a native library that fails to link, is only logged.
            SandboxJNI.init(ReportSession.getPackageName());
            String root = SandboxPaths.getExternalRoot().getPath();
            SandboxJNI.addRedirectPath(root, SandboxPaths.getPluginSdcardPath(context, root));
        } catch (Throwable e) {
            Logger.w(TAG, "no path redirection", e);
        }
    }

    private void hookPackageInstaller(Context context) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // mInstaller is the interface that PackageInstaller calls into. Writing the proxy back
            // in routes this process's installer calls through the hook. When the field reads
            // null, nothing is replaced.
            Object real = ReflectFieldReader.readField(installer, "mInstaller");
            if (real != null) {
                IPackageInstallerHook hook = new IPackageInstallerHook(context);
                hook.install();
                ReflectFieldReader.writeField(installer, "mInstaller", hook.hookObject(real));
            }
        } catch (Throwable e) {
            Logger.w(TAG, "package installer not hooked", e);
        }
    }

    /**
     * Puts the hooked provider in the process's provider table (ActivityThread's), where the
     * content resolver looks a provider up before it asks the system.
     */
    private void hookProvider(Context context, String authority) {
        try {
            // Null when no provider answers to the authority; that authority is then left alone.
            IContentProvider provider = context.getContentResolver().acquireProvider(authority);
            if (provider == null) {
                return;
            }
            Object hooked = new ContentProviderHookHandle(context, authority, null).hookObject(provider);
            // Entries are keyed by ProviderKey(authority, user id). Putting a record under the
            // same key replaces whatever was there, so later lookups in this process find the
            // hooked interface.
            Map<Object, Object> providers = (Map<Object, Object>) ReflectFieldReader.readField(
                    ActivityThread.currentActivityThread(), "mProviderMap");
            // ProviderKey and ProviderClientRecord are private to ActivityThread, hence reflection
            // and setAccessible. If the platform's constructor signatures differ, the exception is
            // logged and the provider stays unhooked.
            Constructor<?> key = Class.forName("android.app.ActivityThread$ProviderKey")
                    .getDeclaredConstructor(String.class, int.class);
            Constructor<?> record = Class.forName("android.app.ActivityThread$ProviderClientRecord")
                    .getDeclaredConstructor(String[].class, IContentProvider.class, ContentProvider.class,
                            ContentProviderHolder.class);
            key.setAccessible(true);
            record.setAccessible(true);
            // Locks the map the way ActivityThread does, so the put cannot interleave with the
            // resolver's own reads and writes.
            synchronized (providers) {
                providers.put(key.newInstance(authority, UserHandle.myUserId()),
                        record.newInstance(new String[]{authority}, hooked, null, null));
            }
        } catch (Throwable e) {
            Logger.w(TAG, "provider " + authority + " not hooked", e);
        }
    }
}
