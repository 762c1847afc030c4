/*
 * Checks that AGE_COMPARATOR puts a FileEntry made with 0 before one made with a month of
 * milliseconds.
 */
package com.cmcm.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatchReporterTest {

    @Test
    public void trimmingTakesOldestFilesFirstAcrossMonths() {
        BatchReporter reporter = new BatchReporter();
        // 30 × 86,400,000 = 2,592,000,000, above the int maximum of 2,147,483,647; the L keeps the
        // product long.
        long month = 30 * 86400000L;
        assertTrue(BatchReporter.AGE_COMPARATOR.compare(reporter.new FileEntry(0, null),
                reporter.new FileEntry(month, null)) < 0);
    }
}
