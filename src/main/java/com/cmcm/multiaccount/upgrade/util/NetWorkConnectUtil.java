/*
 * Static helpers that query the device's connection state through ConnectivityManager and
 * WifiManager, convert IPv4 addresses between dotted strings and numbers, and probe hosts by DNS
 * lookup or TCP connect. Methods without a Context parameter get one from
 * SystemUtils.getAppContext(), so that must be ready before they run. getServerIP and getDNS1
 * check isNetworkAvailable first and return null when offline. Addresses are packed with the first
 * octet in the lowest byte, the same order as the DhcpInfo and WifiInfo ints, so long2ip, ip2Long,
 * getGatewayIp and judgeInSameLan all agree on byte order. The class keeps no state between calls.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.conn.util.InetAddressUtils;

public class NetWorkConnectUtil {
    private static final String TAG = NetWorkConnectUtil.class.getSimpleName();
    /**
     * getConnectResultMsg returns this on a completed connect; on any failure it returns the
     * exception's message instead of SOCKET_CONNECT_FAILED.
     */
    public static final String SOCKET_CONNECT_SUCCESS = "success";
    public static final String SOCKET_CONNECT_FAILED = "failed";

    /**
     * APN names.
     */
    public static final String CMWAP = "cmwap";
    /**
     * Compared case-insensitively against NetworkInfo.getExtraInfo() in getCurAccessPointType,
     * which treats that string as the APN name.
     */
    public static final String CMNET = "cmnet";
    public static final String UNIWAP = "uniwap";
    public static final String UNINET = "uninet";
    public static final String THREEGWAP = "3gwap";
    public static final String THREEGNET = "3gnet";
    public static final String CTWAP = "ctwap";
    public static final String CTNET = "ctnet";
    public static final String WIFI = "wifi";
    public static final String NONE = "none";

    /**
     * 接入点类型
     */
    public static final int WIFI_TYPE = 0;
    /**
     * Codes returned by getCurAccessPointType; NONE_TYPE covers no active network, a missing
     * extra-info string and any APN name not listed for the current 2G/non-2G branch.
     */
    public static final int CMWAP_2G_TYPE = 1;
    public static final int CMNET_2G_TYPE = 2;
    public static final int CMWAP_3G_TYPE = 3;
    public static final int CMNET_3G_TYPE = 4;
    public static final int UNIWAP_TYPE = 5;
    public static final int UNINET_TYPE = 6;
    public static final int THREEGWAP_TYPE = 7;
    public static final int THREEGNET_TYPE = 8;
    public static final int CTWAP_TYPE = 9;
    public static final int CTNET_TYPE = 10;
    public static final int NONE_TYPE = 11;

    /**
     * check the system whether connected the internet.
     *
     * @return true if connected the internet.
     */
    public static boolean isNetworkAvailable(final Context context) {
        // A null context, or any exception from the system service lookup, gives false instead of
        // propagating.
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    // Needs both available and connected, so a network that is present but still
                    // connecting counts as unavailable.
                    return info != null && info.isAvailable() && info.isConnected();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isWiFiActive(final Context context) {
        boolean bRet = false;
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                // Only the active network is checked, so Wi-Fi that is connected but not the
                // default route reports false.
                if (activeInfo != null && activeInfo.isConnected()
                        && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    bRet = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * get current access point
     *
     * @return the access point type.
     */
    public static int getCurAccessPointType() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                SystemUtils.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network gives NONE_TYPE before any type or APN checks.
        if (null == curNetworkInfo) {
            return NONE_TYPE;
        }

        // Wi-Fi wins before the APN is read; a non-Wi-Fi network without extra info cannot be
        // matched to an APN and gives NONE_TYPE.
        if (ConnectivityManager.TYPE_WIFI == curNetworkInfo.getType()) {
            return WIFI_TYPE;
        } else if (null == curNetworkInfo.getExtraInfo()) {
            return NONE_TYPE;
        }

        String apn = curNetworkInfo.getExtraInfo();
        int subType = curNetworkInfo.getSubtype();

        // The two branches accept different APN sets: uniwap/uninet map only when
        // ConnectionChangedReceiver.isMobile2G accepts the subtype, ctwap/ctnet only when it does
        // not. For example, APN "CMNET" gives CMNET_2G_TYPE in the first branch and CMNET_3G_TYPE
        // in the second.
        if (ConnectionChangedReceiver.isMobile2G(subType)) {
            if (apn.equalsIgnoreCase(CMWAP)) {
                return CMWAP_2G_TYPE;
            } else if (apn.equalsIgnoreCase(CMNET)) {
                return CMNET_2G_TYPE;
            } else if (apn.equalsIgnoreCase(UNIWAP)) {
                return UNIWAP_TYPE;
            } else if (apn.equalsIgnoreCase(UNINET)) {
                return UNINET_TYPE;
            } else if (apn.equalsIgnoreCase(THREEGWAP)) {
                return THREEGWAP_TYPE;
            } else if (apn.equalsIgnoreCase(THREEGNET)) {
                return THREEGNET_TYPE;
            } else {
                return NONE_TYPE;
            }
        } else {
            if (apn.equalsIgnoreCase(CMWAP)) {
                return CMWAP_3G_TYPE;
            } else if (apn.equalsIgnoreCase(CMNET)) {
                return CMNET_3G_TYPE;
            } else if (apn.equalsIgnoreCase(THREEGWAP)) {
                return THREEGWAP_TYPE;
            } else if (apn.equalsIgnoreCase(THREEGNET)) {
                return THREEGNET_TYPE;
            } else if (apn.equalsIgnoreCase(CTWAP)) {
                return CTWAP_TYPE;
            } else if (apn.equalsIgnoreCase(CTNET)) {
                return CTNET_TYPE;
            } else {
                return NONE_TYPE;
            }
        }
    }

    /**
     * get current net work string.
     *
     * @return "2G","3G","WIFI","4G", the subtype name, or "" if not connected.
     */
    public static String GetNetworkType() {
        String strNetworkType = "";

        ConnectivityManager connectivityManager = (ConnectivityManager)
                SystemUtils.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Disconnected, or connected over a type that is neither Wi-Fi nor mobile, leaves the
        // empty string.
        if (null != networkInfo && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                strNetworkType = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subTypeName = networkInfo.getSubtypeName();

                // Known subtype constants map straight to a generation label; the default branch
                // falls back to matching the subtype name.
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        strNetworkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        strNetworkType = "2G";
                        break;
                    default:
                        // An unlisted subtype whose name is TD-SCDMA, WCDMA or CDMA2000 (any case)
                        // still reports "3G"; any other name is returned unchanged.
                        if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                || subTypeName.equalsIgnoreCase("WCDMA")
                                || subTypeName.equalsIgnoreCase("CDMA2000")) {
                            strNetworkType = "3G";
                        } else {
                            strNetworkType = subTypeName;
                        }
                        break;
                }
            }
        }
        return strNetworkType;
    }

    /**
     * 获取服务器IP
     */
    public static String getServerIP(final String hostName) {
        // An empty host or no connectivity gives null without attempting a lookup.
        if (TextUtils.isEmpty(hostName) || !isNetworkAvailable(SystemUtils.getAppContext())) {
            return null;
        }
        String hostAddress = null;

        try {
            // Blocking name resolution; any failure, including an exception thrown when called on
            // the main thread, is caught and leaves null.
            InetAddress address = InetAddress.getByName(hostName);
            if (null != address) {
                hostAddress = address.getHostAddress();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostAddress;
    }

    /**
     * 获取系统DNS
     */
    public static String getDNS1() {
        if (!isNetworkAvailable(SystemUtils.getAppContext())) {
            return null;
        }
        // Read from the Java system properties, so this can return null even while online.
        return System.getProperty("net.dns1");
    }

    public static String getHostNameByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String hostName = null;
        try {
            URL httpurl = new URL(url);
            hostName = httpurl.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return hostName;
    }

    public static String getNetMaskIp(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo wifiinfo = wifiManager.getDhcpInfo();
        long netmaskIpL = wifiinfo.netmask;
        String netmaskIp = null;
        // DhcpInfo packs the mask with the first octet in the low byte, which long2ip unpacks in
        // that order.
        netmaskIp = long2ip(netmaskIpL);
        // Debug log of the raw value beside its round trip through ip2Long, which matches it only
        // when the top octet is below 128.
        LogUtils.LOGD("NetWork", "netmaskIpL=" + netmaskIpL + " && testVaue=" + ip2Long(netmaskIp));
        return netmaskIp;
    }

    public static String getGatewayIp(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo wifiinfo = wifiManager.getDhcpInfo();
        if (wifiinfo == null) {
            return null;
        }
        // Same low-byte-first unpacking as long2ip; the & 0xff after each shift drops any sign
        // bits from >> on a negative int.
        String gatewayIp = String.format("%d.%d.%d.%d",
                wifiinfo.gateway & 0xff,
                wifiinfo.gateway >> 8 & 0xff,
                wifiinfo.gateway >> 16 & 0xff,
                wifiinfo.gateway >> 24 & 0xff
        );
        return gatewayIp;
    }

    // convert long integer to ip address
    public static String long2ip(long ipl) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf((int) (ipl & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipl >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipl >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ipl >> 24) & 0xff)));
        return sb.toString();
    }

    // convert ip address to long integer (shifts are done in int, so the top octet sign-extends)
    public static long ip2Long(String sIPv4) {
        // The input must not be null, because trim() runs before the format check.
        sIPv4 = sIPv4.trim();
        // Anything that is not a dotted IPv4 string returns -1 rather than throwing.
        if (!InetAddressUtils.isIPv4Address(sIPv4)) {
            return -1;
        }

        String[] b = sIPv4.split("\\.");
        long result = 0, a;
        for (int i = 0; i < 4; i++) {
            a = Integer.parseInt(b[i]) & 255;
            a = (int) a << (i * 8);
            result |= a;
        }

        return result;
    }

    /**
     * 获取本地设备在wifi路由中的地址
     */
    public static String getLocalIpAddress(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return null;
        }
        int ipAddress = info.getIpAddress();
        return long2ip(ipAddress);
    }

    /**
     * 获取本地设备的MAC地址
     */
    public static String getMacAddress(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String macAddr = info != null ? info.getMacAddress() : "";
        // Never returns null: a missing manager, connection info or address all become "".
        return macAddr == null ? "" : macAddr;
    }

    /**
     * 获取当前连接wifi的BSSID
     */
    public static String getWifiBSSID(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();

        String strBssid = (info != null) ? info.getBSSID() : "";
        // Same empty-string fallback as getMacAddress, so callers can compare without null checks.
        return (strBssid == null) ? "" : strBssid;
    }

    /**
     * 获取当前连接的WiFi的SSID
     *
     * @return 当前连接的WiFi的SSID
     */
    public static String getWifiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // A missing SSID returns "" before the Wi-Fi state is checked.
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return "";
        }
        int nWiifiState = wifiManager.getWifiState();
        // The SSID is reported only while Wi-Fi is fully enabled; disabling, enabling or unknown
        // states give "".
        if (nWiifiState == WifiManager.WIFI_STATE_ENABLED) {
            // The platform returns SSIDs that decode as text wrapped in double quotes; trimQuotes
            // strips them so the raw name can be compared with startsWith.
            return trimQuotes(wifiInfo.getSSID());
        }

        return "";
    }

    public static String trimQuotes(final String str) {
        // Removes one quote from each end only when both are present, e.g. "\"Home\"" gives Home;
        // a null or unquoted value comes back unchanged.
        return (str != null
                && str.startsWith("\"")
                && str.endsWith("\"")
        ) ? str.substring(1, str.length() - 1) : str;
    }

    public static boolean setWifiEnabled(final boolean enable) {
        WifiManager wifiManager = (WifiManager) SystemUtils.getAppContext()
                .getSystemService(Context.WIFI_SERVICE);
        boolean bRet = false;
        try {
            // The platform's own result is returned; an exception from the call is logged and
            // reported as false.
            bRet = wifiManager.setWifiEnabled(enable);
            LogUtils.LOGD(TAG, "setWifiEnabled bRet=" + bRet);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LOGD(TAG, "setWifiEnabled e=" + e.getMessage());
        }
        return bRet;
    }

    /**
     * 获取当前wifi状态
     */
    public static int getCurWifiState(Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Returns the raw WifiManager.WIFI_STATE_* code; getWifiSSID compares the same code
        // against WIFI_STATE_ENABLED.
        return wifiManager.getWifiState();
    }

    public static String filterIpForUrl(final String ip) {
        if (!TextUtils.isEmpty(ip)) {
            // Drops an IPv6 zone suffix so the address can be put in a URL, e.g. "fe80::1%wlan0"
            // gives "fe80::1"; null or empty input comes back as given.
            if (ip.contains("%")) {
                return ip.substring(0, ip.indexOf("%"));
            }
        }
        return ip;
    }

    public static boolean judgeInSameLan(final String gatewayIp, final String netmaskIp, final String localIp, final String localNetmaskI) {
        long lGatewayIp = ip2Long(gatewayIp);
        long lNetMaskIp = ip2Long(netmaskIp);
        long lLocalIp = ip2Long(localIp);
        long lLocalNetMaskIp = ip2Long(localNetmaskI);

        // Compares the network parts of both addresses under their own masks. When they differ,
        // the decision falls to judgeSameLanNoMask's prefix comparison, so true can still come
        // back.
        if ((lGatewayIp & lNetMaskIp) != (lLocalIp & lLocalNetMaskIp)) {
            return judgeSameLanNoMask(gatewayIp, localIp);
        }
        return true;
    }

    public static boolean judgeSameLanNoMask(final String gatewayIp, final String localIp) {
        boolean bRet = false;
        if (null == gatewayIp || "".equals(gatewayIp)
                || null == localIp || "".equals(localIp)) {
            return bRet;
        }

        int iLastPoint = gatewayIp.lastIndexOf(".");
        int iLastPoint2 = localIp.lastIndexOf(".");
        if (iLastPoint != -1 && iLastPoint2 != -1) {
            if (gatewayIp.substring(0, iLastPoint).equals(localIp.substring(0, iLastPoint2))) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * 判断wifi状态是否打开
     *
     * @return true if wifi is enabled
     */
    public static boolean isWifiEnabled(final Context mContext) {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        boolean result = false;
        try {
            // Any exception from the query is reported as false, the same as Wi-Fi being off.
            result = wifiManager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getConnectResultMsg(final String hostName, final int port, final int timeout) {
        String resultMsg = SOCKET_CONNECT_SUCCESS;
        Socket socket = null;
        try {
            socket = new Socket();
            // The timeout is in milliseconds, and 0 waits without limit. A failed lookup or
            // connect replaces the result with the exception's message, which may be null.
            socket.connect(new InetSocketAddress(InetAddress.getByName(hostName), port), timeout);
            if (!socket.isConnected()) {
                resultMsg = SOCKET_CONNECT_FAILED;
            }
        } catch (UnknownHostException e) {
            resultMsg = e.getMessage();
        } catch (IOException e) {
            resultMsg = e.getMessage();
        } catch (Exception e) {
            resultMsg = e.getMessage();
        } finally {
            // The socket is always closed. A failure while closing overwrites even a success
            // result with that exception's message.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    resultMsg = e.getMessage();
                    e.printStackTrace();
                }
            }
        }
        return resultMsg;
    }

    /**
     * 获取Wifi Rssi信号
     *
     * @return 如果不获取到wifi信号强度就返回-100
     */
    public static int getWifiRssi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            // Returns the platform's current RSSI reading; -100 is used only when there is no
            // connection info at all.
            return info.getRssi();
        } else {
            return -100;
        }

    }

    /**
     * 当前SSID是否是LBKC_网络?
     */
    public static boolean isCurrentConnectToLBKC_AP() {
        // getWifiSSID never returns null, so the equals and startsWith calls below are safe from a
        // null SSID.
        String cSSID = NetWorkConnectUtil.getWifiSSID(SystemUtils.getAppContext());
        // An SSID of exactly "0x" is logged and treated as a match, returning true.
        if (cSSID.equals("0x")) {
            LogUtils.LOGE("NETDEBUG", "isCurrentConnectToLBKC_AP:华为P7, 扫描得到0x");
        } else {
            LogUtils.LOGE("NETDEBUG", "isCurrentConnectToLBKC_AP? : " + cSSID.startsWith("LBKC_"));
            // Otherwise the answer is a case-sensitive prefix test on the quote-stripped SSID.
            return cSSID.startsWith("LBKC_");
        }
        return true; //hack 华为P7 针对扫描得到"0x"
    }

    /**
     * 只检查主机名能否通过DNS解析出IP
     */
    public static boolean isTargetHostReachable(String targetHost) {
        boolean canConn = false;
        InetAddress target = null;
        try {
            // Resolution only; no packet is sent to the host, so true means the name resolved, not
            // that the host answers. A literal IP string parses without any lookup.
            target = InetAddress.getByName(targetHost);
            if (target == null) {
                LogUtils.LOGE("NETDEBUG", "无法正常的根据主机名进行DNS解析出IP：" + "targetHost == null");
            } else {
                canConn = true;
                LogUtils.LOGE("NETDEBUG", "targetHost.isReachable?:" + canConn);
            }
        } catch (UnknownHostException e) {
            // Only UnknownHostException is caught here; the result then stays false.
            LogUtils.LOGE("NETDEBUG", "无法正常的根据主机名进行DNS解析出IP：" + "UnknownHostException");
        }
        return canConn;
    }
}
