/*
 * Static helpers that read device, build and network details for reports, several of them
 * delegating to NetUtils2; the version and model helpers return a fallback instead of throwing.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cmcm.support.NetUtils2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StatisticsDataHelper {

    /**
     * get the app's version name as a number, dots removed
     */
    public static int getVersionCode(Context context) {
        // Example: version name 1.2.3 becomes 123. A name that is null, or not all digits once the
        // dots are removed, such as 1.2-beta, makes the parse throw, and -1 is returned.
        int versionCode = -1;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Integer.valueOf(pinfo.versionName.replace(".", ""));
        } catch (Exception e) {
            Log.w("ChargeLockReport", "can't get package's version code", e);
        }
        return versionCode;
    }

    public static String[] getSimOperatorCodes(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Splits the SIM operator string into its first three characters and the next two, so
        // 12345 gives 123 and 45; shorter strings leave the missing parts empty, and characters
        // after the fifth are dropped.
        String[] mcc_mnc = new String[]{"", ""};
        String networkOperator = telMgr.getSimOperator();
        if (networkOperator != null && networkOperator.length() >= 3) {
            mcc_mnc[0] = networkOperator.substring(0, 3);
        }
        if (networkOperator != null && networkOperator.length() >= 5) {
            mcc_mnc[1] = networkOperator.substring(3, 5);
        }
        return mcc_mnc;
    }

    public static String getSdkVersion() {
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Returns 1 as soon as an su file exists in any of the five directories, and 0 otherwise.
     */
    public static int isRooted() {
        String binPath = "/system/bin/";
        String xBinPath = "/system/xbin/";
        String sbinPath = "/system/sbin/";
        String sPath = "/sbin/";
        String vbinPath = "/vendor/bin/";
        String[] pathList = new String[]{binPath, xBinPath, sbinPath, sPath, vbinPath};
        boolean ifRoot = false;
        for (int i = 0; i < pathList.length; i++) {
            File file = new File(pathList[i] + "su");
            if (file != null && file.exists()) {
                ifRoot = true;
                break;
            }
        }
        if (ifRoot) {
            return 1;
        } else {
            return 0;
        }
    }

    public static String getModel() {
        String rtn = "";
        try {
            // URL-encodes the model as UTF-8, so spaces become + and other special characters
            // become percent escapes; if that encoding is reported unsupported, the raw model is
            // used with its spaces removed.
            rtn = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            rtn = Build.MODEL.replace(" ", "");
        }
        return rtn;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * get android id
     */
    public static String getAndroidId(Context context) {
        return Build.VERSION.SDK_INT > 8 ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(Context context) {
        return NetUtils2.getDeviceId(context);
    }

    public static String getMacAddress(Context context) {
        return NetUtils2.getMacAddress(context);
    }

    public static int getMcc(Context context) {
        return NetUtils2.getMcc(context);
    }

    public static String getWlanAddress() {
        return NetUtils2.readWlanAddress();
    }
}
