/*
 * Resolves the directories a sandbox uses for hosted packages, and creates most of them on demand.
 * A private root under the host app's data directory holds per-package plugin, data, signature and
 * lib folders, and further folders are placed on external storage. The class also finds where the
 * system keeps an installed package's APK, compiled dex or oat output, native libraries and shared
 * library files, using PackageManager lookups that return null instead of throwing. Most getters
 * pass through createDirPath, so the directory exists before its path is returned.
 */
package com.cmcm.sandbox.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SandboxPaths {
    /**
     * Lazily set sandbox root: the cache directory's parent (the app data directory) plus
     * "Plugin/0/". It is computed from the first Context passed in and reused for every later
     * call.
     */
    private static File sandboxDir = null;

    private static void ensureSandboxDir(Context context) {
        if (sandboxDir == null) {
            sandboxDir = new File(context.getCacheDir().getParentFile(), "Plugin/0/");
            createDirPath(sandboxDir);
        }
    }

    /**
     * Creates the directory and any missing parents when absent, and returns its path whether or
     * not creation succeeded.
     */
    private static String createDirPath(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }

    /**
     * Unlike createDirPath, this only reports a path, returning null when the file is absent so
     * callers can chain fallbacks.
     */
    private static String existingPath(File file) {
        if (!file.exists()) {
            return null;
        }
        return file.getPath();
    }

    /**
     * Per-package plugin directory, created if needed: package "com.a" gives "<data
     * dir>/Plugin/0/com.a". The data, signature and default lib folders all nest under it.
     */
    public static String getPluginPath(Context context, String packageName) {
        ensureSandboxDir(context);
        File pkgDir = new File(sandboxDir, packageName);
        return createDirPath(pkgDir);
    }

    public static String getSandboxPath(Context context) {
        ensureSandboxDir(context);
        return createDirPath(sandboxDir);
    }

    /**
     * External mirror at "<externalRoot>/<host package>/Plugin/0/sdcard", where externalRoot is a
     * caller-supplied path string.
     */
    public static String getPluginSdcardPath(Context context, String externalRoot) {
        File dir = new File(externalRoot, context.getPackageName() + "/Plugin/0/sdcard");
        return createDirPath(dir);
    }

    /**
     * Tries "/sdcard", then "/storage/sdcard0", taking each only if it exists and is writable.
     * Otherwise it falls back to Environment's external storage directory, which is returned
     * without those checks.
     */
    public static File getExternalRoot() {
        File externalRoot;
        final String PRIMARY_EXTERNAL_STORAGE = "/sdcard";
        final String PRIMARY_EXTERNAL_STORAGE2 = "/storage/sdcard0";
        externalRoot = new File(PRIMARY_EXTERNAL_STORAGE);
        if (!externalRoot.exists() || !externalRoot.canWrite()) {
            externalRoot = new File(PRIMARY_EXTERNAL_STORAGE2);
            if (!externalRoot.exists() || !externalRoot.canWrite()) {
                externalRoot = Environment.getExternalStorageDirectory();
            }
        }
        return externalRoot;
    }

    public static String getAndroidDataPluginPath(Context context, String externalRoot) {
        File dir = new File(externalRoot, "Android/data/" + context.getPackageName() + "/Plugin/0/");
        return createDirPath(dir);
    }

    /**
     * The package name appears twice: "com.a" gives ".../Plugin/0/com.a/data/com.a".
     */
    public static String getPluginDataPath(Context context, String packageName) {
        File pkgData = new File(getPluginPath(context, packageName), "data/" + packageName);
        return createDirPath(pkgData);
    }

    public static String getSignatureDir(Context context, String packageName) {
        File signatureDir = new File(getPluginPath(context, packageName), "Signature/");
        return createDirPath(signatureDir);
    }

    /**
     * Only builds the name, so id 3 gives "Signature_3.key" inside the signature directory. The
     * directory is created, but the key file is not.
     */
    public static String getSignatureKeyPath(Context context, String packageName, int id) {
        File signatureFile = new File(getSignatureDir(context, packageName),
                String.format("Signature_%s.key", id));
        return signatureFile.getPath();
    }

    /**
     * listFiles returns null when the path cannot be listed; in that case, as for an empty folder,
     * an empty list comes back.
     */
    public static List<String> listSignatureFiles(Context context, String packageName) {
        List<String> files = new ArrayList<>();
        String dir = getSignatureDir(context, packageName);
        File[] fileList = new File(dir).listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File f : fileList) {
                files.add(f.getPath());
            }
        }
        return files;
    }

    /**
     * Any lookup failure, such as a package that is not installed, is printed and turned into
     * null. Flags 0 requests no extra data.
     */
    public static ApplicationInfo queryApplicationInfo(Context context, String packageName) {
        ApplicationInfo installedPkg = null;
        try {
            installedPkg = context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installedPkg;
    }

    public static String getApkPath(Context context, String packageName) {
        ApplicationInfo pkgInfo = queryApplicationInfo(context, packageName);
        if (pkgInfo != null) {
            return pkgInfo.sourceDir;
        } else {
            return null;
        }
    }

    // The system dalvik-cache directory under the data directory.
    public static String getDalvikCacheDir(Context context, String packageName) {
        return createDirPath(new File(Environment.getDataDirectory(),
                "dalvik-cache"));
    }

    public static boolean hasCompiledCode(Context context, String packageName) {
        return findCompiledDexPath(context, packageName) != null;
    }

    // Looks for the dex/oat file the system compiled for the installed package.
    public static String findCompiledDexPath(Context context, String packageName) {
        ApplicationInfo pkgInfo = queryApplicationInfo(context, packageName);
        if (pkgInfo == null) {
            return null;
        }
        String pathToken = pkgInfo.sourceDir
                .substring(1, pkgInfo.sourceDir.length())
                .replace('/', '@');
        String searchPath;
        // On Lollipop and later, the arm subfolder of dalvik-cache is tried first, then the oat
        // output next to the APK.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            searchPath = existingPath(new File(Environment.getDataDirectory() + "/dalvik-cache/arm",
                    pathToken + "@classes.dex"));
            if (searchPath == null) {
                // For "/data/app/com.a-1/base.apk" the directory name is "com.a-1", giving "<data
                // dir>/app/com.a-1/oat/arm/base.odex".
                String pkgDirPath = pkgInfo.sourceDir.substring(0, pkgInfo.sourceDir.lastIndexOf('/'));
                String pkgDirName = pkgDirPath.substring(pkgDirPath.lastIndexOf('/') + 1, pkgDirPath.length());
                File oatDex = new File(Environment.getDataDirectory() + "/app/", pkgDirName + "/oat/arm/base.odex");
                searchPath = existingPath(oatDex);
            }
        } else {
            searchPath = existingPath(new File(Environment.getDataDirectory() + "/dalvik-cache",
                    pathToken + "@classes.dex"));
            if (searchPath == null) {
                // Older releases fall back to an odex named after the APK: "com.a-1.apk" becomes
                // "com.a-1.odex" under "<data dir>/app/".
                String apkName = pkgInfo.sourceDir.substring(pkgInfo.sourceDir.lastIndexOf('/') + 1,
                        pkgInfo.sourceDir.length()).replace(".apk", ".odex");
                searchPath = existingPath(new File(Environment.getDataDirectory() + "/app/", apkName));
            }
        }
        return searchPath;
    }

    public static boolean hasNativeLibs(Context context, String packageName) {
        return getNativeLibDir(context, packageName) != null;
    }

    /**
     * Installed packages use ApplicationInfo's native library directory; otherwise "<data
     * dir>/data/<package>/lib" is checked. In both cases null means the directory does not exist.
     */
    public static String getNativeLibDir(Context context, String packageName) {
        String path = null;

        ApplicationInfo pkgInfo = queryApplicationInfo(context, packageName);
        if (pkgInfo != null) {
            path = existingPath(new File(pkgInfo.nativeLibraryDir));
        } else {
            path = existingPath(new File(Environment.getDataDirectory() + "/data/" +
                    packageName + "/lib"));
        }

        return path;
    }

    /**
     * When no system library directory exists, a "lib" folder under the package's plugin directory
     * is created and returned instead, so the result is never null.
     */
    public static String getLibDirOrDefault(Context context, String packageName) {
        String libDir = getNativeLibDir(context, packageName);
        if (libDir == null) {
            libDir = createDirPath(new File(getPluginPath(context, packageName), "lib"));
        }
        return libDir;
    }

    /**
     * Reports existence only on Marshmallow and later; earlier releases get false whatever the
     * file's state.
     */
    public static boolean isFileUsable(File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return f.exists();
        }
        return false;
    }

    /**
     * Returns the sharedLibraryFiles array, which may itself be null, or null when the lookup
     * throws.
     */
    public static String[] getSharedLibraryFiles(Context context, String packageName) {
        try {
            ApplicationInfo pkgInfo = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_SHARED_LIBRARY_FILES);
            return pkgInfo.sharedLibraryFiles;
        } catch (Exception e) {
            return null;
        }
    }
}
