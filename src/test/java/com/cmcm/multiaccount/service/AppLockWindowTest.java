package com.cmcm.multiaccount.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.dialog.AppLockWindow;
import com.cmcm.multiaccount.ui.dialog.AppLockWindowManager;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.HashUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import mobi.multiaccount.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLockWindowTest.ShadowCloneOnTop.class, instrumentedPackages = "com.cmcm.sandbox.pm")
public class AppLockWindowTest {
    private static final String PKG = "com.android.chrome";

    @Rule
    public StandInServer server = new StandInServer();

    /** The sandbox engine's part, which its stand-in doesn't run: the clone's activity is on top. */
    @Implements(SandboxPackageManager.class)
    public static class ShadowCloneOnTop {
        static String top;

        @Implementation
        protected ActivityInfo getTopRunningActivityInfo() {
            if (top == null) {
                return null;
            }
            ActivityInfo info = new ActivityInfo();
            info.packageName = top;
            return info;
        }
    }

    @Test
    public void lockedCloneComingToTheFrontShowsTheLockWindowAndTheStoredPatternUnlocksIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installApp(PKG);
        Map<String, Service> running = TestHost.startServices();
        SandboxPackageManager.getInstance().installPackage(PKG, 0);
        AppPreferences.setAppEnabled(PKG, true);
        app.startService(new Intent(app, SecondaryAccountService.class).putExtra("add_applock_monitor_target", PKG));
        TestHost.runStartedServices(running);
        AppPreferences.setLockPattern(HashUtils.md5("0125"));

        // the clone comes to the front: the app's own process is on top, running the clone's activity
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ReflectionHelpers.setField(front, "processState", 2);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(front));
        ShadowCloneOnTop.top = PKG;

        AppLockWindow window = null;
        for (int i = 0; i < 100 && (window == null || !window.isShowing()); i++) {
            Thread.sleep(20); // the monitor polls on its own thread, every 150 ms of the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            window = AppLockWindowManager.getInstance().getWindow(PKG);
        }
        assertNotNull(window);
        assertTrue(window.isShowing());

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View lock = windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.appLockScreenView);
        TestHost.drawPattern(lock, 0, 1, 2, 5, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.isShowing());

        TestHost.drawPattern(lock, 0, 1, 2, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(window.isShowing());
    }
}
