package com.cmcm.common.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcm.stub.StubServer;
import com.cmcm.support.BatchReporter;
import com.cmcm.support.ReportConfigs;
import com.cmcm.support.ReportEvent;
import com.cmcm.support.ReportPolicy;
import com.cmcm.support.ReportProvider;
import com.cmcm.support.ReportQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ReportTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0, new File("stubs/data")).start();
        System.setProperty(ReportPolicy.URL_SETTING, "http://127.0.0.1:" + server.getPort() + "/c/");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ReportPolicy.URL_SETTING);
    }

    @Test
    public void eventReachesReportServer() throws Exception {
        ReportQueue queue = new ReportQueue();
        assertTrue(queue.configure(new ReportProvider() {
            public Boolean isEnabled() { return false; }
            public String getAppId() { return "com.cmcm.multiaccount"; }
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
            public ReportConfigs.Config getConfig() { return new ConfigProvider(); }
        }));
        ReportEvent event = new ReportEvent(queue, "multiapplock_faq_info");
        event.put("faq_id", 3);
        event.put("action", "1");
        event.send();

        for (int i = 0; i < 100 && server.reports.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, server.reports.size());
        String body = server.reports.get(0);
        assertTrue(body.contains("multiapplock_faq_info\t{\"faq_id\":3,\"action\":\"1\"}"));
    }

    @Test
    public void trimmingOrdersCacheFilesByAgeAcrossWeeks() {
        BatchReporter reporter = new BatchReporter();
        long day = 86400000L;
        assertTrue(BatchReporter.AGE_COMPARATOR.compare(reporter.new FileEntry(0, null),
                reporter.new FileEntry(30 * day, null)) < 0);
    }
}
