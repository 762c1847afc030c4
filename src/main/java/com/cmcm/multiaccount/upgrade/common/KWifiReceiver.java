/*
 * Keeps one process-wide view of Wi-Fi and mobile data state and pushes changes to two listener
 * lists. One receiver registered on the application context handles Wi-Fi state, connectivity and
 * Wi-Fi network-state broadcasts. Each broadcast re-reads the mobile state first, then reduces
 * Wi-Fi to one of five KWIFI states plus the connected network id. Listeners hear only about
 * actual changes. When the Wi-Fi state or network id changes while another app is in the
 * foreground, it asks WifiStateManager to save the user's Wi-Fi setting.
 */
package com.cmcm.multiaccount.upgrade.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class KWifiReceiver
{
    private static KWifiReceiver mInstance = null;
    private Context mContext = null;

    public static final int KWIFI_STATE_DISABLED = 1;
    public static final int KWIFI_STATE_ENABLING = 2;
    public static final int KWIFI_STATE_ENABLED_NOT_CONNECTED = 3;
    public static final int KWIFI_STATE_CONNECTED = 4;
    public static final int KWIFI_STATE_CONNECTING = 5;

    private WifiManager mWifiManager;
    private ConnectivityManager mNetworkMgr;
    /**
     * Stays DISABLED until the first broadcast is handled; registerListener reports this value
     * immediately.
     */
    private int mCurrentState = KWIFI_STATE_DISABLED;
    
    /**
     * Starts as UNKNOWN so the first real mobile state read is reported as a change.
     */
    private NetworkInfo.State mCureentMobileState = NetworkInfo.State.UNKNOWN;

    private ArrayList<Listener> mListenerList = null;
    
    /**
     * -1 means no connected network; comparing it lets a switch between two networks be reported
     * even though the state stays CONNECTED.
     */
    private int mCurrentNetworkId = -1;
    private ArrayList<MobileListener> mMobileListenerList = null;

    public interface Listener
    {
        void onStateChange(int nCurState);
    }
    
    public interface MobileListener {
		void onMobileStateChange(NetworkInfo.State state);
	}

    /**
     * Lazily created under the class lock; the constructor registers the receiver on SystemUtils'
     * application context, so that context must be available when this is first called.
     */
    public static synchronized KWifiReceiver getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new KWifiReceiver();
        }

        return mInstance;
    }

    private KWifiReceiver()
    {
        mContext = SystemUtils.getAppContext();
        if (null != mContext)
        {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mNetworkMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        this.mListenerList = new ArrayList<Listener>();
        mMobileListenerList = new ArrayList<KWifiReceiver.MobileListener>();
        initReceiver();
    }
    
    /**
     * No duplicate check, so a listener added twice is notified twice.
     */
    public void registerMobileListener(MobileListener listener) {
    	if (listener != null) {
    		synchronized (mMobileListenerList) {
    			mMobileListenerList.add(listener);
			}
    	}
    }
    
    public void unRegisterMobileListener(MobileListener listener) {
    	if (listener != null) {
			synchronized (mMobileListenerList) {
				mMobileListenerList.remove(listener);
			}
		}
    }

    /**
     * The current state is delivered before the listener is added and outside the lock, so it may
     * also receive the next change right away.
     */
    public void registerListener(Listener listener)
    {
        if ((null == listener)) return;

        listener.onStateChange(this.mCurrentState);

        synchronized (mListenerList)
        {
            mListenerList.add(listener);
        }
    }

    public void unRegisterListener(Listener listener)
    {
        if ((null == listener)) return;

        synchronized (mListenerList)
        {
            mListenerList.remove(listener);
        }
    }

    public int getCurrentState()
    {
        return mCurrentState;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        // The intent's extras are ignored; any broadcast with a non-empty action triggers a full
        // re-read of both mobile and Wi-Fi state.
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            broadMobileInfo();
            broadWifiInfo(context);
        }

        private void broadWifiInfo(Context context)
        {
            // The fields are reset before the switch, so any Wi-Fi state not handled below, such
            // as disabling, ends up as DISABLED with network id -1.
            int lastState = mCurrentState;
            int lastNetworkId = mCurrentNetworkId;
            mCurrentState = KWIFI_STATE_DISABLED;
            mCurrentNetworkId = -1;

            // Determine the current Wifi state
            switch (mWifiManager.getWifiState())
            {
                case WifiManager.WIFI_STATE_UNKNOWN:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    mCurrentState = KWIFI_STATE_DISABLED;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    mCurrentState = KWIFI_STATE_ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    mCurrentState = KWIFI_STATE_ENABLED_NOT_CONNECTED;

                    WifiInfo info = null;
                    try
                    {
                        info = mWifiManager.getConnectionInfo();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    NetworkInfo netInfo = mNetworkMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // A negative network id means the radio is on but not associated, so the state
                    // stays ENABLED_NOT_CONNECTED.
                    if ((info == null) || (info.getNetworkId() < 0))
                    {
                        break;
                    }
                    
                    if (netInfo.getDetailedState() == DetailedState.CONNECTED) {
						mCurrentNetworkId = info.getNetworkId();
						mCurrentState = KWIFI_STATE_CONNECTED;
					}else {
						// Supplicant states other than authenticating, obtaining an address or
						// connecting leave ENABLED_NOT_CONNECTED; the network id is recorded only
						// in the CONNECTED case.
						DetailedState detailedState = WifiInfo.getDetailedStateOf(info.getSupplicantState());
						if (detailedState == DetailedState.AUTHENTICATING 
								|| detailedState == DetailedState.OBTAINING_IPADDR
								|| detailedState == DetailedState.CONNECTING) {
							mCurrentState = KWIFI_STATE_CONNECTING;
						}
					}
                    
                    break;

                default:
                    break;
            }

            // Example: going from CONNECTED on network 3 to CONNECTED on network 5 notifies
            // listeners with the same state 4.
            if (lastState != mCurrentState || lastNetworkId != mCurrentNetworkId)
            {
                onStateChange(mCurrentState);

                // Only save the user's Wi-Fi state when the change did not come from our own foreground app
                String defaultPkg = SystemUtils.getForegroundPackage();
                // A null foreground package also skips the save.
                if (defaultPkg != null && !defaultPkg.equals(mContext.getPackageName()))
                {
                    WifiStateManager.getInstance().asynSaveWifiState("KWifiReceiver.broadWifiInfo");
                }
            }
        }
        
        private void broadMobileInfo() {
        	if (mNetworkMgr != null) {
        		NetworkInfo info = null;
        		try {
        			// NoSuchMethodError is caught as well as exceptions; if no info is obtained,
        			// the mobile state and its listeners are left alone.
        			info = mNetworkMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				} catch (Exception e) {
					e.printStackTrace();
				}catch (NoSuchMethodError e) {
					e.printStackTrace();
				}
        		if (info != null) {
        			State state = info.getState();
                    if (state != mCureentMobileState) {
                    	mCureentMobileState = state;
                    	onMobileStateChange(state);
                    }
				}
        	}
        }
    };

    /**
     * Callbacks run while the list lock is held, so a listener must not register or unregister
     * from inside its callback while the list is being iterated.
     */
    private void onStateChange(int nCurState)
    {
        synchronized (mListenerList)
        {
            Iterator<Listener> iter = mListenerList.iterator();

            while (iter.hasNext())
            {
                Listener listener = iter.next();
                listener.onStateChange(nCurState);
            }
        }
    }

    private void onMobileStateChange(State state) {
    	synchronized (mMobileListenerList) {
            Iterator<MobileListener> iter = mMobileListenerList.iterator();
            
            while (iter.hasNext())
            {
            	MobileListener listener = iter.next();
                listener.onMobileStateChange(state);
            }
		}
	}

    private void initReceiver()
    {
        IntentFilter filter = new IntentFilter();
        // One network change can raise several of these broadcasts, but the change checks in both
        // handlers keep listeners from being told the same state twice in a row.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(this.mReceiver, filter);
    }
}
