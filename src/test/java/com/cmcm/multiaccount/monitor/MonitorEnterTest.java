/*
 * Checks that opening a sandboxed clone from the launcher makes the app monitor and the lock
 * monitor each report exactly one enter event, carrying the clone's package and then the launcher.
 * Both monitors are first made to see the launcher in front, then the clone is launched, then the
 * clock runs on for several more polls so that a repeated enter would show up in the list.
 */
package com.cmcm.multiaccount.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorEnterTest {
    private static final String PKG = "com.whatsapp";

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void aCloneOpenedFromTheLauncherIsEnteredOnceByEachMonitor() throws Exception {
        TestHost.installApp(PKG);
        TestHost.startServices();
        SandboxPackageManager.getInstance().installPackage(PKG, 0);
        TestHost.bringToFront(TestHost.LAUNCHER);
        // Synchronized because the listeners may run off the test thread while the test reads the
        // list.
        final List<String> enters = Collections.synchronizedList(new ArrayList<String>());
        for (final int type : new int[]{MonitorFactory.APP_MONITOR, MonitorFactory.LOCK_MONITOR}) {
            Monitor monitor = MonitorFactory.getMonitor(type);
            monitor.addPackage(PKG);
            monitor.addListener(PKG, new MonitorListener() {
                @Override
                public void onEvent(int event, Object obj) {
                    if (event == MonitorListener.ON_ENTER) {
                        enters.add(type + " " + Arrays.toString((String[]) obj));
                    }
                }
            });
        }
        // The two monitors keep the front package in differently named fields; waiting until both
        // hold the launcher makes the clone's later start an enter from the launcher.
        Screens.waitFor(() -> TestHost.LAUNCHER.equals(ReflectionHelpers.getField(
                MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR), "currentPkg"))
                && TestHost.LAUNCHER.equals(ReflectionHelpers.getField(
                MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR), "currentPackage")));

        PackageHelper.launch(PKG, null, true, 1);
        TestHost.startNextActivity();
        Screens.waitFor(() -> enters.size() >= 2);
        // the clone stays in front for some more polls
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Sorting removes any dependence on which monitor reports first; the list must then hold
        // exactly one entry per type, here shown as 1 and 4.
        Collections.sort(enters);
        assertEquals(Arrays.asList("1 [" + PKG + ", " + TestHost.LAUNCHER + "]",
                "4 [" + PKG + ", " + TestHost.LAUNCHER + "]"), enters);
    }
}
