/*
 * Schedules a daily pull of the cloud feature config by giving BaseRegularTask its interval, first
 * delay, network trigger condition, job, preference key and action string. The job builds a fresh
 * PullCloudFeatureConfigTask and calls pull on whatever thread runs the Runnable.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudFeatureConfigRegularTask extends BaseRegularTask{
    private static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1000;// 1秒
    /**
     * 24*60*60*1000 = 86,400,000 ms, and the int product stays in range before it is widened to
     * long.
     */
    private static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 24*60*60*1000;//1天
    private static final String KEY_LAST_PULL_CLOUD_FEATURE_CONFIG = "key_last_pull_cloud_feature_config";
    private static final String ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG";

    public PullCloudFeatureConfigRegularTask(Context context) {
        super(context, "pull_cloud_feature_config");
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_FEATURE_CONFIG_INTERVAL;
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY;
    }

    @Override
    public boolean meetTriggerCondition() {
        // Downloading needs a connection, so the trigger condition is the network availability
        // reported by NetWorkConnectUtil.
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

    @Override
    public Runnable getJob() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task="+ getName() + " executing");
                // A new task per run rereads the feature config URL from CloudSettingConfigManager
                // each time.
                PullCloudFeatureConfigTask task = new PullCloudFeatureConfigTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_FEATURE_CONFIG;
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG;
    }


}
