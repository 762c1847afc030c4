/*
 * Static helpers that read device and network state from Android system services. They cover a
 * coded network type, Wi-Fi and general connectivity checks, the device id, the country code from
 * the SIM operator, and a MAC address with a fallback that reads a system file. The methods share
 * no state, and each works only from the Context passed in.
 */
package com.cmcm.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class NetUtils2 {
	public static String getDeviceId(Context context) {
		if (context == null)
			return null;
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Returns a code: 1 for a null context, unknown mobile subtypes or other network types; 0 when
	 * disconnected; 2 for connected Wi-Fi; 4, 8 or 16 for 2G, 3G or LTE mobile.
	 * BatchReporter.computeDelay depends on these exact values.
	 */
	public static int getNetworkType(Context context) {
		int uploadNet = 1;
		if (context != null) {
			// Stays 0x20 only when a NullPointerException is thrown before any later assignment,
			// for example from a missing ConnectivityManager, since that catch leaves the value
			// unchanged.
			uploadNet = 0x20;
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info == null || !info.isConnected()) {
					uploadNet = 0;
					return uploadNet;
				}
				int networkType = info.getType();
				if (networkType == ConnectivityManager.TYPE_MOBILE) {
					int type = info.getSubtype();
					switch (type) {
					// G4
					case TelephonyManager.NETWORK_TYPE_LTE:
						uploadNet = 0x10;
						break;
					// 3g
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						uploadNet = 8;
						break;
					// 2g
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						uploadNet = 4;
						break;
					default:
						uploadNet = 1;
					}
				} else if (networkType == ConnectivityManager.TYPE_WIFI) {
					// A Wi-Fi network type still yields 0 unless the Wi-Fi radio is enabled and
					// holds an IP address.
					if (NetUtils2.isWifiConnected(context)) {
						uploadNet = 2;
					} else {
						uploadNet = 0;
					}
				} else {
					uploadNet = 1;
				}
			} catch (NullPointerException e) {
			} catch (Exception ex) {
				// Any other exception reports the network as disconnected.
				ex.printStackTrace();
				uploadNet = 0;
			}
		}
		return uploadNet;
	}

	/**
	 * Connected means Wi-Fi is enabled and the connection has a non-zero IP address. A failing
	 * getConnectionInfo counts as address 0.
	 */
	public static boolean isWifiConnected(Context context) {
		boolean connected = false;
		if (context != null) {
			WifiManager manager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = null;
			try {
				info = manager.getConnectionInfo();
			} catch (Exception e) {
			}
			int ipAddress = info == null ? 0 : info.getIpAddress();
			boolean wifiEnabled = manager.isWifiEnabled();
			connected = wifiEnabled && ipAddress != 0;
		}
		return connected;
	}

	public static boolean isNetworkConnected(Context context) {
		boolean isConnected = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected())
				isConnected = true;
		}
		return isConnected;
	}

	/**
	 * Takes the first three characters of the SIM operator string as the country code, and returns
	 * 0 when the string is shorter or missing. A non-numeric prefix makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static int getMcc(Context context) {
		if (context == null)
			return 0;
		int mcc = 0;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String strNetOperator = tm.getSimOperator();
		if (strNetOperator != null && strNetOperator.length() >= 3)
			mcc = Integer.valueOf(strNetOperator.substring(0, 3));

		return mcc;

	}

	/**
	 * Tries the Wi-Fi MAC first and falls back to reading the wlan0 address file only when that
	 * gives null. The result is trimmed and uppercased.
	 */
	@SuppressLint("DefaultLocale")
	public static String getMacAddress(Context context) {
		String mac = getWifiMac(context);
		if (mac == null)
			mac = readWlanAddress();

		return mac == null ? null : mac.trim().toUpperCase();
	}

	private static String getWifiMac(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = null;
		if (wifiManager != null)
			wifiInfo = wifiManager.getConnectionInfo();
		// A missing WifiInfo yields an empty string, not null, so getMacAddress does not fall back
		// in that case.
		return wifiInfo != null ? wifiInfo.getMacAddress() : "";
	}

	/**
	 * Returns the first output line of the cat command, trimmed, or null if it prints nothing or
	 * an IOException occurs.
	 */
	public static String readWlanAddress() {
		String line = "";
		String wlanAddress = null;
		try {
			Process process = Runtime.getRuntime().exec(
					"cat /sys/class/net/wlan0/address");
			InputStreamReader ir = new InputStreamReader(
					process.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			while (true) {
				if (line == null)
					break;

				line = input.readLine();

				if (line != null) {
					wlanAddress = line.trim();
					break;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return wlanAddress;
	}

}
