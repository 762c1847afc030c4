package com.cmcm.helper;

/**
 * Housekeeping of the log that Logger collects for feedback.
 */
public class LogHelper {

    /**
     * Ends log collection and drops the kept lines and the written log file, once the feedback they
     * were collected for has expired.
     */
    public static void clearExpiredLogs() {
        Logger.disableLog();
        // delete returns false when there is no file; that result is ignored.
        Logger.getLogFile().delete();
    }
}
