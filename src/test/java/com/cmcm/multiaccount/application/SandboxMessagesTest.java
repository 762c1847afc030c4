/*
 * Checks that installing a clone in the sandbox records when its process loaded, and that removing
 * it leaves a survival report in the statistics cache whose survival_time lies within the seconds
 * measured around the removal. find walks the files directory recursively for that report.
 */
package com.cmcm.multiaccount.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SandboxMessagesTest {
    private static final String PKG = "com.facebook.katana";

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void cloneInstallAndRemovalReachTheAppAndTheSurvivalBetweenIsReported() throws Exception {
        TestHost.installApp(PKG);
        TestHost.startServices();
        SandboxPackageManager manager = SandboxPackageManager.getInstance();

        manager.installPackage(PKG, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // It is compared with currentTimeMillis()/1000 below, so it is taken as epoch seconds; a
        // value above 0 shows the install reached the app.
        int start = AppPreferences.getAppProcLoadedTime(PKG, "");
        assertTrue(start > 0);

        Thread.sleep(1100); // report_time counts seconds
        // before and after bracket removePackage: with start 1000 and the clock at 1001.2 s, then
        // 1001.3 s, both are 1 and the report must say 1.
        long before = System.currentTimeMillis() / 1000 - start;
        manager.removePackage(PKG);
        long after = System.currentTimeMillis() / 1000 - start;
        shadowOf(Looper.getMainLooper()).idle();

        Pattern stop = Pattern.compile("multiapplock_subaccount_survival\t.*\"action\":\"2\",\"survival_time\":\"(\\d+)\"");
        Matcher found = null;
        // Up to 100 tries 50 ms apart give the report about 5 s to appear.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            found = find(RuntimeEnvironment.getApplication().getFilesDir(), stop);
        }
        assertNotNull("survival report", found);
        int survival = Integer.parseInt(found.group(1));
        assertTrue(survival + " in " + before + ".." + after, survival >= before && survival <= after);
    }

    /** The report that the statistics cache holds, waiting for its upload. */
    private static Matcher find(File dir, Pattern pattern) throws Exception {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            // A directory yields the result of searching it; a file yields a matcher over its
            // whole text read as UTF-8.
            Matcher m = files[i].isDirectory() ? find(files[i], pattern)
                    : pattern.matcher(new String(Files.readAllBytes(files[i].toPath()), "UTF-8"));
            // For a file, m.find() both tests for the report and positions the matcher, so the
            // caller can read group(1).
            if (m != null && (files[i].isDirectory() || m.find())) {
                return m;
            }
        }
        return null;
    }
}
