package com.cmcm.multiaccount.upgrade;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.upgrade.cloud.ScheduleTask;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the scheduled pulls store the four cloud files, and pull a data file again only when its
 * version file changed.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTaskTest {
    /**
     * One server serves the whole class, and its request list only grows, so each run reads just
     * the requests made after its own start.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    /**
     * Each row gives the file name under the app's files folder, then the server path, which is
     * also the file's path under stubs/data.
     */
    private static final String[][] SAVED = {
            {"appclone_cloud_upgrade_setting_ml.json", "cloud/upgrade_setting.json"},
            {"appclone_cloud_popup_upgrade_setting.json", "cloud/popup_setting.json"},
            {"appclone_cloud_app_recommendation.json", "cloud/app_recommendation.json"},
            {"appclone_cloud_feature_config.json", "cloud/feature_config.json"},
    };

    /** Fires the alarms that the scheduler set, then returns the requests once its worker is quiet for 3 s. */
    private List<String> runScheduledPulls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Requests of earlier runs stay in the list. Only those from this index on belong to this
        // run.
        int before = SERVER.server.requests.size();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // The fired alarms' work is posted to the main looper, and idling runs it before the wait
        // for the worker.
        shadowOf(Looper.getMainLooper()).idle();
        int seen = SERVER.awaitQuiet(3000);
        // This is a copy, because the caller removes entries from it and a bare subList would
        // change the server's own list.
        return new ArrayList<String>(SERVER.server.requests.subList(before, seen));
    }

    @Test
    public void pullsStoreTheCloudFilesAndSkipUnchangedVersions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // start sets the alarms that runScheduledPulls fires.
        ScheduleTask.getInstance().start();
        List<String> first = runScheduledPulls();
        for (String[] f : SAVED) {
            assertTrue(first.contains("GET /" + f[1]));
            assertArrayEquals(f[0], Files.readAllBytes(new File("stubs/data/" + f[1]).toPath()),
                    Files.readAllBytes(new File(app.getFilesDir(), f[0]).toPath()));
        }

        // the intervals have passed: forget the last run times, and the alarms run the pulls again
        app.getSharedPreferences("trigger_task", Context.MODE_PRIVATE).edit().clear().commit();
        List<String> second = runScheduledPulls();
        List<String> versions = Arrays.asList("GET /cloud/upgrade_setting_version.json",
                "GET /cloud/popup_setting_version.json", "GET /cloud/app_recommendation_version.json");
        assertTrue(second.containsAll(versions));
        // Once the three version requests are removed, exactly one data-file request must remain.
        // The three data files behind unchanged version files are not fetched again.
        second.removeAll(versions);
        // of the data files only the feature config, which has no version file, is pulled again
        assertEquals(Arrays.asList("GET /cloud/feature_config.json"), second);
    }
}
