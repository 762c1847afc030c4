/*
 * Saves the user's Wi-Fi on/off choice and chosen network id in CommonPreferencesManager, and
 * later puts them back. Each public method starts a new thread whose work runs while holding a
 * lock on the singleton, so saves and restores never overlap, although they may run in a different
 * order from the calls. asyncRestoreWifiState follows the saved on/off flag, while
 * asyncRestoreWifiConnection always turns Wi-Fi on before reconnecting to the saved network. The
 * log argument only labels the debug output with the caller.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.SystemUtils;

public class WifiStateManager
{
    private final static String TAG = "WifiStateManager";

    private Context mContext = null;

    private WifiManager mWifiManager = null;

    private static WifiStateManager sInstance = null;

    /**
     * Lazily created; the constructor dereferences SystemUtils' application context, so it must
     * already be set.
     */
    public static synchronized WifiStateManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new WifiStateManager();
        }

        return sInstance;
    }

    private WifiStateManager()
    {
        mContext = SystemUtils.getAppContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public void asynSaveWifiState(final String log)
    {
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                synchronized (WifiStateManager.this)
                {
                    int wifiState = NetWorkConnectUtil.getCurWifiState(mContext);

                    switch (wifiState)
                    {
                        // Only a fully enabled radio is saved as on; enabling, disabling and
                        // unknown states are all saved as off.
                        case WifiManager.WIFI_STATE_ENABLED:
							LogUtils.LOGD(TAG, "(" + log + ")[asynSaveWifiState.WIFI_STATE_ENABLED] enter");

							CommonPreferencesManager.getInstance().setUserWifiState(true);

							if (mWifiManager != null)
							{

								int curNetworkId = -1;

								WifiInfo info = null;
								try
								{
									info = mWifiManager.getConnectionInfo();
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								if (info != null)
								{
									String currentSSID = info.getSSID();
									// Example: an SSID of "LBKC_x" in quotes is trimmed to LBKC_x,
									// which matches the prefix, so -1 is saved and a later restore
									// disconnects instead of rejoining that network.
									boolean ignore = (currentSSID != null && NetWorkConnectUtil.trimQuotes(currentSSID).startsWith(Constants.KC_AP_PREFIX));

									if (!ignore)
									{
										curNetworkId = info.getNetworkId();
									}

									LogUtils.LOGD(TAG, "(" + log + ")[asynSaveWifiState.WIFI_STATE_ENABLED] 1 curNetworkId=" + curNetworkId);
								}

								LogUtils.LOGD(TAG, "(" + log + ")[asynSaveWifiState.WIFI_STATE_ENABLED] 2 curNetworkId=" + curNetworkId);
								// If getConnectionInfo throws or returns null, -1 is saved, the
								// same value used for an ignored network.
								CommonPreferencesManager.getInstance().setUserWifiNetworkId(curNetworkId);

							}
							break;

                        default:
                            LogUtils.LOGD(TAG, "(" + log + ")[asynSaveWifiState] wifiState=" + wifiState + " enter");
                            CommonPreferencesManager.getInstance().setUserWifiState(false);
                            break;
                    }
                }
            }
        };

        t.start();
    }

    public void asyncRestoreWifiState(final String log)
    {
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                synchronized (WifiStateManager.this)
                {
                    // Wi-Fi is switched on first so that the saved network can then be enabled on
                    // it.
                    if (CommonPreferencesManager.getInstance().getUserWifiState() == true)
                    {
                        LogUtils.LOGD(TAG, "(" + log + ")[asyncRestoreWifiState] setWifiEnabled=true");

                        if (!NetWorkConnectUtil.isWifiEnabled(mContext))
                        {
                            NetWorkConnectUtil.setWifiEnabled(true);
                        }

						int networkId = CommonPreferencesManager.getInstance().getUserWifiNetWorkId();

						LogUtils.LOGD(TAG, "(" + log + ")[asyncRestoreWifiState] networkId=" + networkId);

						// With no saved network, Wi-Fi stays on but disconnected; otherwise
						// enableNetwork is asked to connect to the saved id.
						if (networkId >= 0)
						{
							mWifiManager.enableNetwork(networkId, true);
						}
						else
						{
							mWifiManager.disconnect();
						}
					}
					else
					{
						LogUtils.LOGD(TAG, "(" + log + ")[asyncRestoreWifiState] setWifiEnabled=false");
						// A saved off choice turns the radio off without touching the saved
						// network id.
						NetWorkConnectUtil.setWifiEnabled(false);
					}
				}
			}
		};

		t.start();
	}

	/**
	 * Unlike asyncRestoreWifiState, this ignores the saved on/off flag and always enables Wi-Fi
	 * before reconnecting to the saved network or disconnecting.
	 */
	public void asyncRestoreWifiConnection(final String log)
	{

		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				synchronized (WifiStateManager.this)
				{
					if (!NetWorkConnectUtil.isWifiEnabled(mContext))
					{
						NetWorkConnectUtil.setWifiEnabled(true);
					}

					int networkId = CommonPreferencesManager.getInstance().getUserWifiNetWorkId();
					
					LogUtils.LOGD(TAG, "(" + log + ")[asyncRestoreWifiConnection] networkId=" + networkId);		
					
					if (networkId >= 0)
					{
						mWifiManager.enableNetwork(networkId, true);
					}
					else
					{
						mWifiManager.disconnect();
					}
				}
			}
		};

		t.start();
	}

}
