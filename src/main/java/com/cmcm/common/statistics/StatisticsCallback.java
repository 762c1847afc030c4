/*
 * Settings the host supplies. Only getContext and getAppId must be implemented, since the level
 * defaults to ALL and debug to off.
 */
package com.cmcm.common.statistics;

import android.content.Context;

abstract public class StatisticsCallback {
    public abstract Context getContext();

    public abstract String getAppId();

    public ReportLevel getReportLevel() {
        return ReportLevel.ALL;
    }

    public boolean isDebug() {
        return false;
    }
}
