/*
 * Static entry point that holds one ReportAgentImpl, and any call made before init is ignored.
 * report, reportEvent with params, logEvent and reportEventWithData all use the immediate-send
 * path. scheduleReport and reportEvent with a name alone queue a periodic check, and reportNow
 * triggers the service report.
 */
package com.cmcm.common.statistics;

import android.util.Log;

import java.util.Map;

public class Statistics {
    private static ReportAgentImpl agent;

    /**
     * Synchronized so that concurrent calls create a single agent; later calls only log a warning
     * and keep the first config.
     */
    synchronized public static void init(StatisticsCallback config) {
        if (agent != null) {
            Log.w("ChargeLockReport", "CMAgent has initialized!");
        } else {
            agent = new ReportAgentImpl(config);
            agent.start();
        }
    }

    /**
     * Leaves agent set, so a later init only logs the warning and does not register the listener
     * again.
     */
    public static void stop() {
        if (agent != null) {
            agent.stop();
        }
    }

    public static void report(String event, Map<String, String> params) {
        if (agent != null) {
            agent.reportEvent(event, params);
        }
    }

    public static void reportEvent(String event, Map<String, String> params) {
        report(event, params);
    }

    public static void logEvent(String event, Map<String, String> params) {
        report(event, params);
    }

    public static void reportEventWithData(String event, Map<String, String> params) {
        report(event, params);
    }

    /**
     * A table without data is one of the agent's periodic tables: it is checked now, and its due
     * records are sent.
     */
    public static void reportEvent(String event) {
        scheduleReport(event);
    }

    public static void scheduleReport(String event) {
        if (agent != null) {
            agent.postReport(event);
        }
    }

    public static void reportNow() {
        if (agent != null) {
            agent.triggerServiceReport();
        }
    }
}
