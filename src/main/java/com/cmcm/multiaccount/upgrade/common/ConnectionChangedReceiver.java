/*
 * Classifies the active network as none, 2G, 3G (any other mobile or non-Wi-Fi type) or Wi-Fi, and
 * shares the result through static fields so every instance and caller sees one state. A
 * connectivity broadcast reaches onReceive, getNetworkState classifies the network, and
 * notifyNetWrokChange resizes buffer_size and tells the registered listeners when the class
 * differs from APP_NETTYPE. initNetType seeds APP_NETTYPE without notifying anyone. The two
 * buffer-size getters write their own tables into the same buffer_size, so whichever ran last
 * decides the value other readers see.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionChangedReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangedReceiver";

	/**
	 * Static list, so listeners registered through any instance are notified in registration
	 * order; the contains check in registerNetworkListener keeps each listener in it at most once.
	 */
	private static ArrayList<NetworkListener> networkListeners = new ArrayList<NetworkListener>();

	/**
	 * Buffer size in bytes, 1024 until a network is first classified; overwritten by
	 * notifyNetWrokChange and by both getters.
	 */
	public static int buffer_size = 1024;

	/**
	 * Last network class announced to listeners; a broadcast only notifies when the new class
	 * differs from this.
	 */
	public static int APP_NETTYPE = ConnectionChangedReceiver.NETWORK_TYPE_NONE;

	private static int SERVICE_NETTYPE = ConnectionChangedReceiver.NETWORK_TYPE_NONE;

	/**
	 * UNKNOWN comes only from a null context or an exception in getNetworkState; NONE means no
	 * connected network, or Wi-Fi reported connected while isWiFiActive says otherwise.
	 */
	public final static int NETWORK_TYPE_UNKNOWN = 0;
	public final static int NETWORK_TYPE_2G = 1;
	public final static int NETWORK_TYPE_3G = 2;
	public final static int NETWORK_TYPE_WIFI = 3;
	public final static int NETWORK_TYPE_NONE = 4;

	public final static int REGIST_TYPE_APP = 0;
	public final static int REGIST_TYPE_PC_CONN = 1;

	private int registType = REGIST_TYPE_APP;

	public ConnectionChangedReceiver() {
		registType = REGIST_TYPE_APP;
	}

	/**
	 * Any other code leaves the default REGIST_TYPE_APP.
	 */
	public ConnectionChangedReceiver(int type) {
		if (REGIST_TYPE_APP == type || REGIST_TYPE_PC_CONN == type) {
			registType = type;
		}
	}

	public static interface NetworkListener {
		public void NetworkChangeNotify(int nettype);
	}

	public static void registerNetworkListener(NetworkListener listener) {
		if (!networkListeners.contains(listener)) {
			networkListeners.add(listener);
		}
	}

	public static void unregisterNetworkListener(NetworkListener listener) {
		if (networkListeners.contains(listener)) {
			networkListeners.remove(listener);
		}
	}

	/**
	 * Sets APP_NETTYPE without notifying listeners or touching buffer_size, so calling it before
	 * the first broadcast keeps that broadcast from announcing the same class again.
	 */
	public static void initNetType(Context context) {
		int nettype = getNetworkState(context);

		if (nettype != APP_NETTYPE) {
			APP_NETTYPE = nettype;
		}
	}

	/**
	 * The buffer size changes even when the class is unchanged; NONE and UNKNOWN keep the previous
	 * size. For example, a Wi-Fi to 3G switch sets 30 * 1024 = 30720 bytes and then notifies
	 * listeners with 2.
	 */
	private static void notifyNetWrokChange(int nettype) {
		switch (nettype) {
			case NETWORK_TYPE_WIFI:
				buffer_size = 100 * 1024;
				break;
			case NETWORK_TYPE_3G:
				buffer_size = 30 * 1024;
				break;
			case NETWORK_TYPE_2G:
				buffer_size = 5 * 1024;
				break;
		}

		if (nettype == APP_NETTYPE) {
			return;
		}

		APP_NETTYPE = nettype;

		for (NetworkListener listener : networkListeners) {
			listener.NetworkChangeNotify(nettype);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The literal equals the platform connectivity action; any exception is swallowed, so
			// a failed read leaves both buffer_size and APP_NETTYPE as they were.
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				notifyNetWrokChange(getNetworkState(context));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only 1xRTT, UMTS, EDGE and GPRS count as 2G; every other subtype, listed or not, returns
	 * false and is treated as 3G by callers.
	 */
	public static boolean isMobile2G(int mSubType) {
		switch (mSubType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return true;
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return false;
			default:
				break;
		}
		return false;
	}

	private static boolean isAirplaneModeOn(Context context) {
		// A missing setting defaults to 0, which reads as airplane mode off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Produces {"network_type_state":{"network_type":n}}; on JSONException it returns whatever was
	 * built so far, which may be null.
	 */
	private static JSONObject getJsonResult(int netType) {
		JSONObject nettypeObject = null, result = null;
		try {
			nettypeObject = new JSONObject();
			nettypeObject.put("network_type", netType);
			result = new JSONObject();
			result.put("network_type_state", nettypeObject);
			LogUtils.LOGD(TAG, "getJsonResult result: " + result.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Picks the download buffer size for the active network; keeps the last value when there is none.
	 */
	public static int getDownloadBufferSize(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ai = cm.getActiveNetworkInfo();

		// Example: Wi-Fi gives 100 * 1024 = 102400 bytes, a 2G subtype 5120, and any other type,
		// including non-mobile ones, 30720.
		if (ai != null) {
			if (ai.getType() == ConnectivityManager.TYPE_WIFI) {
				buffer_size = 100 * 1024;
			} else if (isMobile2G(ai.getSubtype())) {
				buffer_size = 5 * 1024;
			} else {
				buffer_size = 30 * 1024;
			}
		}
		return buffer_size;
	}

	/**
	 * Picks the APK download buffer size for the active network; keeps the last value when there is none.
	 */
	public static int getApkDownloadBufferSize(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ai = cm.getActiveNetworkInfo();

		// Smaller table than getDownloadBufferSize (Wi-Fi 30720, 2G 2048, other 5120), yet it
		// writes the same shared field, so a later getDownloadBufferSize with no active network
		// returns this APK value.
		if (ai != null) {
			if (ai.getType() == ConnectivityManager.TYPE_WIFI) {
				buffer_size = 30 * 1024;
			} else if (isMobile2G(ai.getSubtype())) {
				buffer_size = 2 * 1024;
			} else {
				buffer_size = 5 * 1024;
			}
		}
		return buffer_size;
	}

	/**
	 * An active but unconnected network counts as NONE; any non-Wi-Fi type goes through the mobile
	 * subtype check, so it ends up as 2G or 3G.
	 */
	public static int getNetworkState(Context context) {
		int result = NETWORK_TYPE_UNKNOWN;

		try {
			if (context != null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo ai = cm.getActiveNetworkInfo();

				if (ai != null && ai.isConnected()) {

					final int nettype = ai.getType();

					if (nettype == ConnectivityManager.TYPE_WIFI) {
						if (NetWorkConnectUtil.isWiFiActive(context)) {
							result = NETWORK_TYPE_WIFI;
						} else {
							result = NETWORK_TYPE_NONE;
						}
					} else {
						if (isMobile2G(ai.getSubtype())) {
							result = NETWORK_TYPE_2G;
						} else {
							result = NETWORK_TYPE_3G;
						}
					}
				} else {
					result = NETWORK_TYPE_NONE;
				}

			}
		} catch (Exception e) {
		}

		return result;
	}
}
