/*
 * NONE stops periodic reports; only ALL also lets ad hoc events through.
 */
package com.cmcm.common.statistics;

public enum ReportLevel {
    NONE(0), ACTIVE(1), ALL(2);

    private int intValue;

    ReportLevel(int value) {
        intValue = value;
    }
}
