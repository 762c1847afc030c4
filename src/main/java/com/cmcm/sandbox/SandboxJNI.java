/*
 * Java side of the native cmxbox library. init records the plugin package, looks up its shared
 * user group in a fixed table of one group with four packages, loads the library, and registers a
 * redirect from /cmxbox to /. The remaining helpers read that state to tell whether this process
 * is in that group and whether a package or calling process shares the group. getCallingUid swaps
 * this process's own uid for STRANGER_UID when the caller is outside the group. init must run
 * before any native call, and until then the group checks treat every caller as friendly.
 */
package com.cmcm.sandbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SandboxJNI {

    private static String mPluginPackageName;

    private static String mSharedUidName;

    /**
     * Raw Sets of package names keyed by shared user name, filled only by init.
     */
    private static HashMap<String, Set> mSharedUidPackages = new HashMap<>();

    private static final String mHijackRootPath = "/cmxbox";

    /**
     * The table is filled before mSharedUidName is computed, because the lookup reads it. The
     * library must load before addRedirectPath, since that method is native. A second call
     * replaces the group's set and loads the library again.
     */
    public static void init(String pluginPackageName){
        Set set = new HashSet();

        set.add("com.google.android.gsf.login");
        set.add("com.google.android.gsf");
        set.add("com.google.android.gms");
        set.add("com.google.android.backuptransport");

        mSharedUidPackages.put("com.google.uid.shared", set);

        mPluginPackageName = pluginPackageName;
        mSharedUidName = getSharedUserName(mPluginPackageName);

        System.loadLibrary("cmxbox");

        addRedirectPath(mHijackRootPath, "/");
    }

    public static boolean isInited(){
        return mPluginPackageName != null;
    }


    /**
     * Prefers nativeLibraryDir and falls back to dataDir/lib. Returns null when there is no
     * ApplicationInfo.
     */
    public static String getModulePath(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        String modulePath = null;
        if (applicationInfo != null) {
            String nativeLibraryDir = applicationInfo.nativeLibraryDir;
            if(nativeLibraryDir == null){
                nativeLibraryDir =  new File(applicationInfo.dataDir, "lib").toString();
            }

            modulePath = new File(nativeLibraryDir, "libcmxbox.so").toString();
        }
        return modulePath;
    }

    public static native boolean start(String modulePath, String sdcardPath, String reportPath, int api, int flags);

    public static native boolean stop();

    public static native boolean startCrashHandler(String reportPath);


    public static native boolean addWhitePath(String path);

    public static native boolean addBlackPath(String path);

    public static native boolean addRedirectPath(String path, String redirectPath);

    public static native String redirectPath(String path);

    public static native String reverseRedirectPath(String path);



    /**
     * The flags are distinct single bits, so they can be OR-ed into one int.
     */
    public static final int COMPATIBLE_FLAG_HAVE_LIBDEXHELPER_SO = 0x0000_0001;
    public static final int COMPATIBLE_FLAG_SNAPCHAT = 0x0000_0002;
    public static final int COMPATIBLE_FLAG_GMS = 0x0000_0004;


    public static final int STRANGER_UID = 99999;



    /**
     * If the native lookup returns null or a different path, the result is the hijack root plus
     * the original path, e.g. "/data/x" becomes "/cmxbox/data/x". Only when the native call
     * returns the path unchanged is that path returned as it is.
     */
    public static String redirectAccessGrantedPath(String path) {
        String redirectPath = redirectPath(path);
        if (redirectPath == null) {
            redirectPath = mHijackRootPath + path;
        } else if (!TextUtils.equals(redirectPath, path)) {
            redirectPath = mHijackRootPath + path;
        }
        return redirectPath;
    }


    /**
     * check whether process is GMS
     */
    public static boolean isGmsProcess(){
        return isGmsSharedUidName(mSharedUidName);
    }

    public static boolean isSystemSignatureProcess() {
        return isGmsProcess() || "com.android.vending".equals(mPluginPackageName);
    }

    /**
     * Scans every group and returns the first one whose set contains the package, or null when
     * none does, including for a null package.
     */
    public static String getSharedUserName(String packageName){
        for(String sharedUid : mSharedUidPackages.keySet()){
            if(mSharedUidPackages.get(sharedUid).contains(packageName)){
                return sharedUid;
            }
        }

        return null;
    }

    public static boolean isGmsSharedUidName(String sharedUidName){
        return "com.google.uid.shared".equals(sharedUidName);
    }

    /**
     * Outside the group every package counts as friendly. Inside it, only packages in this
     * process's own group count, and mSharedUidName is then non-null, so the map lookup succeeds.
     */
    public static boolean isFriendlyPackage(String packageName){

        if(isGmsProcess()){
            return mSharedUidPackages.get(mSharedUidName).contains(packageName);
        } else {
            return true;
        }
    }



    /**
     * Only the first package reported for the pid is checked. A RemoteException, a null list or an
     * empty list all fall through to true.
     */
    public static boolean isFriendlyProcess(int pid){

        if(isGmsProcess()){
            try {
                List<String> packageNames = SandboxPackageManager.getInstance().getPackagesForPid(pid);
                if(packageNames != null && packageNames.size() != 0){
                    return isFriendlyPackage(packageNames.get(0));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return true;
    }


    /**
     * The uid is rewritten only when it equals this process's uid and the binder caller is another
     * process. Example: in a process of the group with uid 10050, a call from a pid whose first
     * package is outside the group returns 99999, while calls from within this process keep 10050.
     */
    public static int getCallingUid(int uid) {

        if (android.os.Process.myUid() == uid) {
            int callingPid = Binder.getCallingPid();
            if (callingPid != android.os.Process.myPid()) {
                if (!isFriendlyProcess(callingPid)) {
                    uid = STRANGER_UID;
                }
            }
        }

        return uid;
    }

}
