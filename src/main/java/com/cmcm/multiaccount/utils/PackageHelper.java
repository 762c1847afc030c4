/*
 * Launches, installs and inspects apps, both inside the sandbox through SandboxPackageManager and
 * on the device through the system PackageManager. launch picks one of the two paths, updates the
 * minor-account counters in AppPreferences on the sandbox path, then may show the
 * notification-listener guide dialog. installPlugin runs the sandbox install on a worker thread
 * and announces it with a broadcast. The remaining helpers look up install state, icons, versions
 * and labels, returning a fallback value such as false, null or -1 when a lookup fails.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.ui.dialog.GuideDialog;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PackageHelper {
    public static final String TAG = Logger.classTag(PackageHelper.class);
    /**
     * A TreeSet filled by an instance initializer in an anonymous subclass; isBlockedApp looks
     * packages up in it by exact name.
     */
    private static final Set<String> SOCIAL_PACKAGES = new TreeSet<String>() {
        {
            add("com.facebook.katana");
            add("com.google.android.youtube");
            add("com.google.android.gm");
            add("com.whatsapp");
            add("com.google.android.apps.plus");
            add("com.facebook.orca");
            add("com.android.chrome");
            add("com.instagram.android");
            add("com.miantan.myoface");
            add("com.snapchat.android");
            add("com.skype.raider");
            add("com.twitter.android");
            add("com.tencent.mm");
            add("com.android.vending");
        }
    };

    /**
     * With sandbox true, the launch intent comes from the sandbox and the usage counters are
     * updated. Otherwise the package must be known to the sandbox and is then launched through the
     * system PackageManager.
     */
    public static void launch(String pkgName, String accountName, boolean sandbox, int from) {
        Intent intent = null;
        if (sandbox) {
            try {
                intent = SandboxPackageManager.getInstance().getLaunchIntent(pkgName);
                // Returning here skips the counters and statistics, so a package the sandbox
                // cannot launch is not counted as used.
                if (intent == null) {
                    return;
                }
                intent.putExtra("com.cmcm.sandbox.need_preview", true);
                // The counters are bumped before startActivity, so the per-app count tested for
                // the guide dialog below already includes this launch.
                AppPreferences.setMinorAccountUseCount(AppPreferences.getMinorAccountUseCount() + 1);
                AppPreferences.setAppMinorAccountUseCount(pkgName, AppPreferences.getAppMinorAccountUseCount(pkgName) + 1);
                AppPreferences.setMinorAccountEntered(true);
                AppPreferences.setMinorAccountUsed(true);

                final Map<String, String> statMap = new HashMap<>();
                statMap.put("app_name", pkgName);
                // from is cast to byte before it is turned into text, so values outside -128..127
                // wrap; for example, 200 becomes "-56".
                statMap.put("source", (byte) from + "");
                Statistics.reportEvent("multiapplock_subaccount_enter", statMap);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            if (!isPluginInstalled(pkgName)) {
                return;
            }

            PackageManager pm = CMApplication.getAppContext().getPackageManager();
            intent = pm.getLaunchIntentForPackage(pkgName);
        }
        if (intent != null) {
            // Set to true for the device launch and false for the sandbox launch.
            intent.putExtra("cmsh_cmx_extra_instance", !sandbox);
            if (sandbox) {
                intent.putExtra("key_appclone_package_name", pkgName);
                intent.putExtra("key_appclone_account_name", accountName);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            CMApplication.getAppContext().startActivity(intent);

            if (sandbox) {
                intent = new Intent("action_launching_plugin_app");
                intent.setData(Uri.parse("package://" + pkgName));
                CMApplication.getAppContext().sendBroadcast(intent);
            }
        }

        Logger.debug(TAG, "if show noti listener window, times:" + AppPreferences
                .getAppMinorAccountUseCount(pkgName) + " granted:" + SystemUtils
                .isNotificationListenerEnabled() +  " interval:" + AppPreferences
                .shouldRemindNotificationListener());
        // Here we start the process of asking user to enable notification listener
        if (sandbox && AppPreferences.getAppMinorAccountUseCount(pkgName) > 1
                && !SystemUtils.isNotificationListenerEnabled() && AppPreferences
                .shouldRemindNotificationListener() && !AppManager.getInstance().isPrivateApp(pkgName)) {
            Bundle data = new Bundle();
            data.putInt("key_dialog_type", 4);
            data.putString("call_in_app", pkgName);
            GuideDialog.getInstance().show(data);
        }
    }

    /**
     * Returns at once; each call starts a new thread that runs the sandbox install.
     */
    public static void installPlugin(final String pkgName) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int ret = SandboxPackageManager.getInstance().installPackage(pkgName, 0);

                    // The broadcast goes out whether or not the install succeeded; receivers must
                    // check the state themselves.
                    Intent intent = new Intent("action_plugin_installed");
                    intent.setData(Uri.parse("package://" + pkgName));
                    CMApplication.getAppContext().sendBroadcast(intent);

                    Logger.debug(TAG, "install result = " + ret);

                    // 1 means the install succeeded
                    if (ret != 1) {
                        final Map<String, String> statMap = new HashMap<>();
                        statMap.put("app_name", pkgName);
                        // Math.abs is taken before the byte cast; for example, ret = -3 is
                        // reported as "3".
                        statMap.put("fail_result", (byte) Math.abs(ret) + "");
                        Statistics.reportEvent("multiapplock_enable_fail", statMap);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        Logger.debug(TAG, "start installing plugin " + pkgName);
    }

    /**
     * True only when the sandbox returns package info; a RemoteException gives false.
     */
    public static boolean isPluginInstalled(String pkgName) {
        boolean ret = false;
        try {
            PackageInfo pi = SandboxPackageManager.getInstance().getPackageInfo(pkgName, 0);
            if (pi != null) {
                ret = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Checks the device, not the sandbox: a NameNotFoundException means the package is not
     * installed.
     */
    public static boolean isPackageInstalled(String pkgName) {
        boolean ret = false;

        PackageManager pkgMgr = CMApplication.getAppContext().getPackageManager();
        try {
            pkgMgr.getPackageInfo(pkgName, 0);
            ret = true;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed
        }
        return ret;
    }

    // 3rd part app if not system app.
    public static boolean isThirdPartyApp(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    // Only a system app that is in the package list counts.
    public static boolean isBlockedApp(PackageInfo pkgInfo) {
        // The ternary returns false for any non-system app without looking at the set.
        return (!isThirdPartyApp(pkgInfo)) ? SOCIAL_PACKAGES.contains(pkgInfo.packageName) : false;
    }

    /**
     * Synchronized on the class. Returns null if the system call throws, so callers must handle
     * null.
     */
    public static synchronized List<PackageInfo> getInstalledPackages() {
        List<PackageInfo> packages = null;
        PackageManager pm = CMApplication.getAppContext().getPackageManager();

        try {
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packages;
    }

    public static Drawable getAppIcon(String packageName) {
        Drawable iconDrawable = null;

        PackageManager pkgMgr = CMApplication.getAppContext().getPackageManager();
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, 0);
            iconDrawable = pkgMgr.getApplicationIcon(pkgInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to the system's default activity icon when the package is not found.
            iconDrawable = pkgMgr.getDefaultActivityIcon();
        }
        return iconDrawable;
    }

    public static Bitmap getAppIconBitmap(String packageName, int iconTargetSize) {
        Bitmap iconBitmap;

        // An icon path set in AppManager's config wins. Otherwise the installed app's icon is
        // converted to a bitmap and scaled to iconTargetSize.
        AppConfigInfo config = AppManager.getInstance().getAppMap().get(packageName);
        if (config == null || TextUtils.isEmpty(config.iconPath)) {
            iconBitmap = ImageLoader.scaleBitmap(SystemUtils.drawableToBitmap(getAppIcon(packageName)), iconTargetSize);
        } else {
            final String reservedIconPath = config.iconPath;

            iconBitmap = ImageLoader.loadBitmap(reservedIconPath, iconTargetSize, iconTargetSize);
        }

        return iconBitmap;
    }

    /**
     * Returns -1 when the package is not found. The int versionCode is widened to long.
     */
    public static long getVersionCode(String packageName) {
        long versionCode = -1;
        PackageManager pkgMgr = CMApplication.getAppContext().getPackageManager();

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pkgMgr.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return versionCode;
        }
        versionCode = pkgInfo.versionCode;
        return versionCode;
    }

    /**
     * get App's name by packageName
     * */
    public static String getAppLabel(Context cxt, String packageName) {
        // Stays null when the package is not found, so callers get null rather than an exception.
        String strApplicationNameString = null;
        PackageManager pkgMgr = cxt.getPackageManager();
        try {
            ApplicationInfo info = pkgMgr.getApplicationInfo(packageName, 0);
            strApplicationNameString = info.loadLabel(pkgMgr).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return strApplicationNameString;
        }
        return strApplicationNameString;
    }

    public static String getCurrentPackageName() {
        Context context = CMApplication.getAppContext();
        // Returns null when the application context is not yet available.
        return (context == null) ? null : context.getPackageName();
    }
}
