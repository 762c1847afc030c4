/*
 * Checks that statistics records reach the report server. A stub server is started, and the report
 * URL setting points uploads at it. The test then starts InfocService, sends one event, and polls
 * the bodies the server has received for each expected record line.
 */
package com.cmcm.common.statistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.stub.StubServer;
import com.cmcm.support.BatchReporter;
import com.cmcm.support.ReportPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, new File("stubs/data")).start();
        // ReportPolicy.serverUrl reads this property, so every session posts here instead of to
        // its built-in address.
        System.setProperty(ReportPolicy.URL_SETTING, "http://127.0.0.1:" + server.getPort() + "/c/");
        // a record is uploaded at once when no upload runs, not only when 30 wait
        BatchReporter.MIN_BATCH_COUNT = 1;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void periodicTablesAndEventsReachReportServer() throws Exception {
        AppPreferences.setCloneFeatureEnabled(true);
        AppPreferences.setMinorAccountUsed(true);
        Robolectric.buildService(InfocService.class).create();

        String funcActive = waitFor("multiapplock_func_active\t");
        assertTrue(funcActive, funcActive.contains("\"enable_state\":1") && funcActive.contains("\"use_state\":1"));
        // By the time the func-active record is seen, the minor-account flag is expected to have
        // been cleared.
        assertFalse(AppPreferences.isMinorAccountUsed());

        // the start's records have gone out or wait in the cache: the event's upload takes them
        Thread.sleep(500);
        HashMap<String, String> map = new HashMap<>();
        map.put("faq_id", "3");
        Statistics.reportEvent("multiapplock_faq_info", map);
        // The map's value is a String, so the JSON holds "3" in quotes.
        waitFor("multiapplock_faq_info\t{\"faq_id\":\"3\"}");
        waitFor("multiapplock_active\t");
    }

    /**
     * Polls up to 200 times, 50 ms apart, about 10 s in all. Each body is split into lines because
     * an upload carries its context line and then one record per line, and a record is found by
     * its table-and-tab prefix.
     */
    private String waitFor(String record) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String body : server.reports.toArray(new String[0])) {
                for (String line : body.split("\n")) {
                    if (line.startsWith(record)) {
                        return line;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(record + " not received: " + server.reports);
    }
}
