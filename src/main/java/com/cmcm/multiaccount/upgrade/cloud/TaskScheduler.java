/*
 * Runs a set of periodic tasks, each keyed by a broadcast action, by setting an AlarmManager alarm
 * that fires that action and handling it in the inner receiver. Callers add tasks and timing
 * triggers, then call startTasks, which registers the receiver and the triggers once and sets each
 * task's first alarm; release unregisters both. When an alarm arrives, the task's job runs only if
 * its condition holds and its interval has passed since the run time kept in preferences, and in
 * either case the next alarm is set. A task whose condition fails is flagged on its trigger, and
 * onTrigger runs it later when that trigger fires and the condition holds.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager;
import com.cmcm.multiaccount.upgrade.util.KTimeUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务调度类
 */

public class TaskScheduler implements BaseTimingTrigger.OnTimingTriggerListener {
    private static final String TAG = "TaskScheduler";

    private Context mContext;

    private AlarmManager mAlarmManager;


    private List<IRegularTask> mTaskList;
    /**
     * Action-to-task lookup used by the receiver and by onTrigger on the pool thread; it holds the
     * same tasks as mTaskList.
     */
    private Map<String, IRegularTask> mTaskMap;

    private TaskReceiver mReceiver;

    private List<BaseTimingTrigger> mTimingTriggerList;

    /**
     * One worker thread, so receiver work, trigger work and task jobs run one at a time in
     * submission order, and a job queued from inside a pool runnable starts only after that
     * runnable returns.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(1);

    /**
     * Set before registering, so repeated startTasks calls register the receiver and triggers only
     * once; release leaves both flags set.
     */
    private boolean mHasRegisterActions = false;

    private boolean mHasRegisterTriggers = false;


    public TaskScheduler(Context context) {
        mContext = context;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * 添加任务.
     */
    public void addTask(IRegularTask task) {
        if (mTaskList == null) {
            mTaskList = new Vector<IRegularTask>();
        }

        if (mTaskMap == null) {
            mTaskMap = new ConcurrentHashMap<String, IRegularTask>();
        }
        // The action is the task's key: a task whose action is already present is ignored, so the
        // first task added for an action wins.
        String action = task.getAction();
        if (!mTaskMap.containsKey(action)) {
            LogUtils.LOGD(TAG, "name=" + task.getName() + ", action=" + action);
            mTaskList.add(task);
            mTaskMap.put(action, task);
        }
    }

    public void addTimingTrigger(BaseTimingTrigger trigger) {
        if (mTimingTriggerList == null) {
            mTimingTriggerList = new ArrayList<BaseTimingTrigger>();
        }

        mTimingTriggerList.add(trigger);

        trigger.setOnTimingTriggerListener(this);
    }

    /**
     * 注册所有task的action广播.
     */
    private void registerActions() {
        if (mTaskList == null || mTaskList.size() == 0) {
            return;
        }

        mReceiver = new TaskReceiver();
        IntentFilter filter = new IntentFilter();
        for (IRegularTask task : mTaskList) {
            // Tasks with a null or empty action get no filter entry, so their alarms do not reach
            // this receiver.
            if (task != null && !TextUtils.isEmpty(task.getAction())) {
                filter.addAction(task.getAction());
            }
        }
        // Registered without a handler, so onReceive runs on the main thread and passes the work
        // to the pool.
        mContext.registerReceiver(mReceiver, filter);
    }

    public void release() {
        unregisterActions();
        unregisterTriggers();
    }

    private void unregisterActions() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void registerTriggers() {
        if (mTimingTriggerList == null || mTimingTriggerList.size() == 0) {
            return;
        }

        for (BaseTimingTrigger trigger : mTimingTriggerList) {
            if (trigger != null) {
                trigger.startListener();
            }
        }
    }

    private void unregisterTriggers() {
        if (mTimingTriggerList == null || mTimingTriggerList.size() == 0) {
            return;
        }

        for (BaseTimingTrigger trigger : mTimingTriggerList) {
            if (trigger != null) {
                trigger.stopListener();
            }
        }
    }

    public void startTasks() {
        // With no tasks nothing is registered and the flags stay false, so a call made after
        // addTask can still register.
        if (mTaskList == null || mTaskList.size() == 0) {
            return;
        }

        if (!mHasRegisterActions) {
            mHasRegisterActions = true;
            registerActions();
        }

        if (!mHasRegisterTriggers) {
            mHasRegisterTriggers = true;
            registerTriggers();
        }

        for (IRegularTask task : mTaskList) {
            if (task != null) {
                // The first alarm uses the task's own first delay; setting it again replaces any
                // pending alarm for that action.
                scheduleNextTask(task.getAction(), task.getDelayForFirstTime());
            }
        }
    }

    private long getLastTaskTime(String checkTimeKey, long defaultValue) {
        return TriggerTaskPreferenceManager.getInstance(mContext).getLong(checkTimeKey, defaultValue);
    }

    private void setLastTaskTime(String checkTimeKey, long value) {
        TriggerTaskPreferenceManager.getInstance(mContext).putLong(checkTimeKey, value);
        TriggerTaskPreferenceManager.getInstance(mContext).commit();
    }

    /**
     * Runs on the pool thread. Example with a 3,600,000 ms interval: a run stored 1,800,000 ms ago
     * is under the interval, so the job is skipped and the next alarm comes in 1,800,000 ms. No
     * stored time (0), an elapsed time at or over the interval, or a non-positive one, as after a
     * clock set back, queues the job, stores now and sets the next alarm one full interval away.
     */
    private void executeTask(IRegularTask task) {
        long nextTimeDelay = 0;

        long nowTimeStamp = System.currentTimeMillis();
        String checkTimeKey = task.getLastCheckTimeKey();
        long lastTaskTime = getLastTaskTime(checkTimeKey, 0);
        long interval = task.getInterval();
        if (lastTaskTime != 0 && nowTimeStamp - lastTaskTime < interval && nowTimeStamp - lastTaskTime > 0) {
            long last = interval - (nowTimeStamp - lastTaskTime);
            nextTimeDelay = last >= 0 ? last : interval;
        } else {
            LogUtils.LOGD(TAG, "execute task=" + task.getName());
            nextTimeDelay = interval;
            // Now is stored right after queueing, not when the job ends.
            mThreadPool.execute(task.getJob());
            setLastTaskTime(checkTimeKey, nowTimeStamp);
        }
        scheduleNextTask(task.getAction(), nextTimeDelay);
    }

    private void scheduleNextTask(String action, long delay) {
        Intent intent = new Intent(action);
        // The same action with request code 0 gives an equal PendingIntent, and AlarmManager.set
        // replaces an alarm for an equal PendingIntent, so each action has at most one pending
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);

        long triggerAtTime = System.currentTimeMillis() + delay;
        try {
            LogUtils.LOGD(TAG, "action=" + action + ", triggerTime=" + KTimeUtil.milliseconds2FormatDate(triggerAtTime));
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrigger(String triggerName, final List<String> notifyTaskActionList) {
        LogUtils.LOGD(TAG, "enter, triggerName=" + triggerName);
        if (notifyTaskActionList == null || notifyTaskActionList.size() == 0) {
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                for (String taskAction : notifyTaskActionList) {
                    if (TextUtils.isEmpty(taskAction)) {
                        LogUtils.LOGD(TAG, "action is empty");
                        continue;
                    }

                    IRegularTask task = mTaskMap.get(taskAction);

                    if (task == null) {
                        LogUtils.LOGD(TAG, "cannot find task, action=" + taskAction);
                        continue;
                    }

                    BaseTimingTrigger trigger = task.getTimingTrigger();

                    if (trigger == null) {
                        LogUtils.LOGD(TAG, "task=" + task.getName() + ", trigger is null");
                        continue;
                    }

                    if (!task.meetTriggerCondition()) {
                        LogUtils.LOGD(TAG, "[onTrigger] task=" + task.getName() + ", meetTriggerCondition=false");
                        continue;
                    }

                    String taskName = task.getName();
                    // Only tasks the receiver flagged after a failed condition run here; clearing
                    // the flag first means one trigger event runs the task once, and executeTask
                    // can still skip the job if the interval has not passed.
                    if (trigger.isNeedExecuteWhenTrigger(taskName)) {
                        LogUtils.LOGD(TAG, "[onTrigger] task=" + taskName + ", isNeedExecuteWhenTrigger=true");
                        trigger.setNeedExecuteWhenTrigger(taskName, false);
                        executeTask(task);
                    } else {
                        LogUtils.LOGD(TAG, "[onTrigger] task=" + task.getName() + ", isNeedExecuteWhenTrigger=false");
                    }
                }
            }
        });
    }


    private class TaskReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            final IRegularTask task = mTaskMap.get(action);
            if (task == null) {
                return;
            }
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (task.meetTriggerCondition()) {
                        LogUtils.LOGD(TAG, "[TaskReceiver.onReceive] task=" + task.getName() + ", meetTriggerCondition=true");
                        executeTask(task);
                    } else {
                        LogUtils.LOGD(TAG, "[TaskReceiver.onReceive] task=" + task.getName() + " meetTriggerCondition=false");
                        // The stored run time is left alone, the task is flagged on its trigger so
                        // onTrigger can run it sooner, and the next alarm is set a full interval
                        // later.
                        BaseTimingTrigger trigger = task.getTimingTrigger();
                        if (trigger != null) {
                            LogUtils.LOGD(TAG, "[TaskReceiver.onReceive] task=" + task.getName() + " setNeedExecuteWhenTrigger=true, trigger=" + trigger.getName());
                            trigger.setNeedExecuteWhenTrigger(task.getName(), true);
                        }
                        scheduleNextTask(task.getAction(), task.getInterval());
                    }
                }
            });
        }
    }
}
