/*
 * Lazily creates one ScheduleTask bound to the application context. On start() it builds a
 * TaskScheduler with a network-change trigger and four regular pull tasks, then starts them.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.utils.SystemUtils;

public class ScheduleTask {
    private static ScheduleTask sInstance;
    private Context mContext;
    private TaskScheduler mTaskScheduler;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static ScheduleTask getInstance() {
        if (sInstance == null) {
            sInstance = new ScheduleTask(SystemUtils.getAppContext());
        }

        return sInstance;
    }

    private ScheduleTask(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new TaskScheduler and replaces the reference held in mTaskScheduler; the
     * previous scheduler is not stopped here.
     */
    public void start() {
        mTaskScheduler = new TaskScheduler(mContext);
        NetConnectionTimingTrigger netConnectionTimingTrigger = new NetConnectionTimingTrigger(mContext, "net_connection_changed_trigger");
        mTaskScheduler.addTimingTrigger(netConnectionTimingTrigger);

        PullCloudUpgradeSettingRegularTask task = new PullCloudUpgradeSettingRegularTask(mContext);
        PullCloudUpgradePopupWindowRegularTask popupupgrade = new PullCloudUpgradePopupWindowRegularTask(mContext);
        PullCloudAppRecommendationRegularTask appRecommendationTask = new PullCloudAppRecommendationRegularTask(mContext);
        PullCloudFeatureConfigRegularTask featureConfigTask = new PullCloudFeatureConfigRegularTask(mContext);
        // Only the upgrade setting and popup tasks are registered with the network-change trigger.
        // appRecommendationTask and featureConfigTask run only through the scheduler.
        netConnectionTimingTrigger.registerTask(task);
        netConnectionTimingTrigger.registerTask(popupupgrade);
        mTaskScheduler.addTask(task);
        mTaskScheduler.addTask(popupupgrade);
        mTaskScheduler.addTask(appRecommendationTask);
        mTaskScheduler.addTask(featureConfigTask);

        // Runs last, so the trigger and all four tasks are already added when the scheduler
        // starts.
        mTaskScheduler.startTasks();
    }
}
