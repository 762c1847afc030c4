/*
 * Base for regular tasks that stores the context, a fixed name and the attached BaseTimingTrigger.
 * BaseTimingTrigger.registerTask calls setTimingTrigger, so getTimingTrigger returns null until
 * the task is registered. Subclasses supply the rest of IRegularTask, such as getAction.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

public abstract class BaseRegularTask implements IRegularTask {
    protected static final String TAG = "RegularTask";

    protected Context mContext;

    private String mName;
    private BaseTimingTrigger mTimingTrigger;

    public BaseRegularTask(Context context, String name) {
        mContext = context;
        mName = name;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public void setTimingTrigger(BaseTimingTrigger baseTimingTrigger) {
        mTimingTrigger = baseTimingTrigger;
    }

    /**
     * 获得 触发task的holder
     */
    @Override
    public BaseTimingTrigger getTimingTrigger() {
        return mTimingTrigger;
    }

}
