/*
 * Schedules a pull of the upgrade popup window setting every 12 hours, with a first delay of 1.5
 * seconds, whenever a network is available. It hands BaseRegularTask the interval, first delay,
 * trigger condition, job, preference key and action string. The job creates a
 * PullUpgradePopupSettingTask and calls its pull.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudUpgradePopupWindowRegularTask extends BaseRegularTask{
    private static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY = 1500;// 1.5秒
    /**
     * 12*60*60*1000 = 43,200,000 ms.
     */
    private static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL = 12*60*60*1000;//12小时
    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING = "key_last_pull_cloud_upgrade_popup_window_setting";
    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON";

    public PullCloudUpgradePopupWindowRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_popup_window_setting");
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL;
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY;
    }

    @Override
    public boolean meetTriggerCondition() {
        // Without an available network the condition is false.
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task="+ getName() + " executing");
                // A new instance is built on each run and dropped after pull returns.
                PullUpgradePopupSettingTask task = new PullUpgradePopupSettingTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public String getLastCheckTimeKey() {
        // This key differs from the other tasks' keys shown here, so their stored last-check times
        // stay separate.
        return KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING;
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON;
    }


}
