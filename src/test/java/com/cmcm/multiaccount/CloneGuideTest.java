/*
 * Installs a listed app and starts the services. It brings the app to the front and then the
 * launcher, and expects the clone guide dialog to show.
 */
package com.cmcm.multiaccount;

import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.dialog.GuideDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloneGuideTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void leavingAListedAppNotClonedYetForTheLauncherShowsItsCloneGuide() throws Exception {
        TestHost.installApp("com.whatsapp");
        // The services run before the app comes to the front, so the app monitor is there to see
        // it.
        TestHost.startServices();
        TestHost.bringToFront("com.whatsapp");
        // the app monitor, which polls on its own thread, takes the app in front in
        Screens.waitFor(() -> "com.whatsapp".equals(ReflectionHelpers.getField(
                MonitorFactory.getMonitor(MonitorFactory.APP_MONITOR), "currentPackage")));
        // Switched only after the wait above, so the monitor has taken the app in before the
        // launcher comes up.
        TestHost.bringToFront(TestHost.LAUNCHER);
        Screens.waitFor(() -> GuideDialog.getInstance().isShowing());
    }
}
