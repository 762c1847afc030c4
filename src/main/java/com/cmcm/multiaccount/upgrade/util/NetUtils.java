package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public class NetUtils {

    private static NetworkInfo getActiveNetwork(Context context) {
        // A missing ConnectivityManager, or a network that is known but not connected, counts as
        // no network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * 0 when not connected, 1 on Wi-Fi, 2 on any other network.
     */
    public static int getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * True on a mobile connection through a WAP access point (cmwap, uniwap, 3gwap, ctwap), which
     * needs the carrier's proxy.
     */
    public static boolean isCWWAPConnect(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only mobile networks are checked, where getExtraInfo holds the APN. For example, "CMWAP"
        // lowercases to cmwap and matches, while "cmnet" does not.
        String apn = info == null || info.getType() != ConnectivityManager.TYPE_MOBILE ? null : info.getExtraInfo();
        return apn != null && apn.toLowerCase(Locale.US).endsWith("wap");
    }
}
