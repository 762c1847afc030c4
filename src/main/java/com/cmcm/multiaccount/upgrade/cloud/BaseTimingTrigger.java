package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects task actions and stores per-task run flags in preferences.
 */
abstract public class BaseTimingTrigger {

    public interface OnTimingTriggerListener {
        void onTrigger(String triggerName, List<String> actionList);
    }

    protected String mName;
    protected Context mContext;
    protected List<String> mTaskActionList;
    protected OnTimingTriggerListener mOnTimingTriggerListener;

    public void setOnTimingTriggerListener(OnTimingTriggerListener listener) {
        mOnTimingTriggerListener = listener;
    }

    public BaseTimingTrigger(Context context, String name) {
        mContext = context;
        mName = name;
    }

    /**
     * Duplicate registrations add the action again; the trigger set on the task is the last one
     * registered.
     */
    public void registerTask(IRegularTask task) {
        if (mTaskActionList == null) {
            mTaskActionList = new ArrayList<>();
        }
        mTaskActionList.add(task.getAction());
        task.setTimingTrigger(this);
    }


    protected abstract void startListener();

    protected abstract void stopListener();

    protected String getName() {
        return mName;
    }

    public void setNeedExecuteWhenTrigger(String taskName, boolean needExecuteWhenTrigger) {
        // Key is prefix + task name + postfix, so subclasses with different prefixes keep separate
        // flags for the same task.
        String key = getSaveMarkPrefix() + taskName + getSaveMarkPostfix();
        TriggerTaskPreferenceManager.getInstance(mContext).putBoolean(key, needExecuteWhenTrigger);
        // Committed at once so the flag is stored before the method returns.
        TriggerTaskPreferenceManager.getInstance(mContext).commit();
    }

    public boolean isNeedExecuteWhenTrigger(String taskName) {
        String key = getSaveMarkPrefix() + taskName + getSaveMarkPostfix();
        // Defaults to false when no flag was stored for that task.
        return TriggerTaskPreferenceManager.getInstance(mContext).getBoolean(key, false);
    }

    protected abstract String getSaveMarkPrefix();

    protected abstract String getSaveMarkPostfix();
}
