/*
 * Schedules a pull of the cloud upgrade setting every 12 hours, after a one-second first delay,
 * and only when a network is available. BaseRegularTask receives the timing, trigger, job,
 * preference key and action from these overrides. The job builds a PullCloudUpgradeSettingTask and
 * calls pull.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudUpgradeSettingRegularTask extends BaseRegularTask{
    private static final long PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY = 1000;// 1秒
    /**
     * 12*60*60*1000 = 43,200,000 ms. This matches the popup setting task's interval, but the task
     * keeps its own key and action.
     */
    private static final long PULL_CLOUD_UPGRADE_SETTING_INTERVAL = 12*60*60*1000;//12小时
    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_SETTING = "key_last_pull_cloud_upgrade_setting";
    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING";

    public PullCloudUpgradeSettingRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_setting");
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_SETTING_INTERVAL;
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY;
    }

    @Override
    public boolean meetTriggerCondition() {
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task="+ getName() + " executing");
                // A new task is built on each run, and pull runs on whatever thread executes the
                // Runnable.
                PullCloudUpgradeSettingTask task = new PullCloudUpgradeSettingTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_UPGRADE_SETTING;
    }

    @Override
    public String getAction() {
        // This action string differs from the other tasks' actions shown here.
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING;
    }


}
