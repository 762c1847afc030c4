/*
 * Background service that, while alive, watches Wi-Fi state and starts an automatic APK download
 * at most once per 24 hours. The listener is attached in onCreate and detached in onDestroy, so
 * events are only handled between them. The last attempt time is stored in UpgradePreference, so
 * the interval holds across service and process restarts. The download itself is only started when
 * SystemUtils.isOutsideChannelRange() is true.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.multiaccount.upgrade.common.KWifiReceiver;
import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

public class UpgradeService extends Service {
    public static final String TAG = UpgradeService.class.getSimpleName();
    private boolean mIsStarted = false;

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day.
     */
    private static final long TRY_UPDATE_TIME_LIMIT = (24 * 3600 * 1000);
    private long mLastTryUpdatetTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGD(TAG, "[onCreate] channel: " + SystemUtils.getBornChannel());
        KWifiReceiver.getInstance().registerListener(mApkDownLoadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.LOGD(TAG, "[onDestroy]");
        KWifiReceiver.getInstance().unRegisterListener(mApkDownLoadListener);
    }

    /**
     * mIsStarted only gates a log line; START_STICKY asks the system to recreate the service if it
     * is killed, which re-registers the Wi-Fi listener in onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(TAG, "[onStart]");

        try {
            if (!mIsStarted) {
                mIsStarted = true;

                LogUtils.LOGD(TAG, "[onStart] start UpgradeService");
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "[onStart] error=" + e.getMessage());
        }

        return Service.START_STICKY;
    }

    private KWifiReceiver.Listener mApkDownLoadListener = new KWifiReceiver.Listener() {
        @Override
        public void onStateChange(int wifiState) {
            if (wifiState == KWifiReceiver.KWIFI_STATE_CONNECTED) {
                LogUtils.LOGD(TAG, "apk down load : wifi on event..");

                long currentTime = System.currentTimeMillis();
                // Re-read from preferences on each event rather than trusting the field, so a
                // value written by an earlier process is honoured.
                mLastTryUpdatetTime = UpgradePreference.getInstance().getLastStartUpgradeTime();
                // Example: last attempt stored at 1,000 and now 86,401,001 gives a gap of
                // 86,400,001, which exceeds the limit, so a new attempt starts; an exact 24-hour
                // gap does not.
                if (currentTime - mLastTryUpdatetTime > TRY_UPDATE_TIME_LIMIT) {
                    LogUtils.LOGD(TAG, "auto pull apk will start right now.");

                    // The time is saved before the channel check, so even when no task is started
                    // the next try waits another day.
                    mLastTryUpdatetTime = currentTime;
                    UpgradePreference.getInstance().setLastStartUpgradeTime(mLastTryUpdatetTime);
                    if (SystemUtils.isOutsideChannelRange()) {
                      new AutoDownloadTask().start();
                    }
                } else {
                    LogUtils.LOGD(TAG, "time interval is short so do not pull apk now.");
                }
            }
        }
    };
}
