package com.cmcm.helper;

/**
 * Housekeeping of the log that Logger collects for feedback.
 */
public class LogHelper {

    /**
     * Drops the kept lines and the written log file, once the feedback they were collected for has
     * expired.
     */
    public static void clearExpiredLogs() {
        Logger.clearLines();
        Logger.getLogFile().delete();
    }
}
