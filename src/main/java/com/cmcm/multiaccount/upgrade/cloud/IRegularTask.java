/*
 * Describes a periodic job: what it runs, its first delay and interval, a gating condition, a
 * last-check key and a trigger.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public interface IRegularTask {

    String getName();
    String getAction();

    Runnable getJob();

    long getDelayForFirstTime();

    long getInterval();

    boolean meetTriggerCondition();

    String getLastCheckTimeKey();

    BaseTimingTrigger getTimingTrigger();

    void setTimingTrigger(BaseTimingTrigger trigger);

}
