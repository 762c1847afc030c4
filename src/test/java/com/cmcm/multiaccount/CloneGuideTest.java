package com.cmcm.multiaccount;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.dialog.GuideDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CloneGuideTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void leavingAListedAppNotClonedYetForTheLauncherShowsItsCloneGuide() throws Exception {
        TestHost.installApp("com.whatsapp");
        TestHost.startServices();
        TestHost.bringToFront("com.whatsapp");
        // the app monitor polls on its own thread, every 150 ms of the clock
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        TestHost.bringToFront(TestHost.LAUNCHER);
        for (int i = 0; i < 50 && !GuideDialog.getInstance().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(GuideDialog.getInstance().isShowing());
    }
}
