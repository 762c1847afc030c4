/*
 * Checks that the manifest boots CMApplication and that starting its services as Android would
 * connects the sandbox package manager, runs the report and bootstrap services, puts the secondary
 * account service in the foreground and starts every monitor type. TestHost.startServices returns
 * the running services keyed by class name, which is what the lookups below use.
 */
package com.cmcm.multiaccount.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;

import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.service.BootstrapService;
import com.cmcm.multiaccount.service.InfocService;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void appStartsFromItsManifestWithTheSandboxItsServicesAndTheFourMonitors() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CMApplication);

        Map<String, Service> running = TestHost.startServices();

        assertTrue(SandboxPackageManager.getInstance().isConnected());
        assertTrue(running.containsKey(InfocService.class.getName()));
        assertTrue(running.containsKey(BootstrapService.class.getName()));
        Service service = running.get(SecondaryAccountService.class.getName());
        // A non-null last foreground notification shows that the service went into the foreground.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        // Type numbers run inclusively from APP_MONITOR to LOCK_MONITOR, and the message names the
        // type that failed.
        for (int type = MonitorFactory.APP_MONITOR; type <= MonitorFactory.LOCK_MONITOR; type++) {
            assertTrue("monitor " + type, MonitorFactory.getMonitor(type).isRunning());
        }
    }
}
