/*
 * A regular task that pulls app recommendations from the cloud. It first runs after one second,
 * then once a day, and only while a network is available. Its last run is recorded under a fixed
 * key, and each run creates a fresh PullCloudAppRecommendationTask.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudAppRecommendationRegularTask extends BaseRegularTask {

    /**
     * 24 * 60 * 60 = 86,400 as an int, times 1000L gives 86,400,000 ms, which is one day.
     */
    private static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * 1000 ms, so the first run comes one second after scheduling.
     */
    private static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1 * 1000L;

    private static final String ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION";
    private static final String KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION = "key_last_pull_cloud_app_recommendation";


    public PullCloudAppRecommendationRegularTask(Context context) {
        super(context, "pull_cloud_app_recommendation");
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION;
    }

    @Override
    public Runnable getJob() {
        // A new Runnable is returned on each call, and each run builds its own task, so runs share
        // no pull state.
        return new Runnable() {

            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task=" + getName() + " executing");
                PullCloudAppRecommendationTask task = new PullCloudAppRecommendationTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY;
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_APP_RECOMMENDATION_INTERVAL;
    }

    @Override
    public boolean meetTriggerCondition() {
        // Network availability is checked at the moment of the call.
        return NetWorkConnectUtil.isNetworkAvailable(mContext);
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION;
    }
}
