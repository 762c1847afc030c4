/*
 * Checks the lock flow for a cloned browser. The first test opens the clone from the private
 * space, leaves it with Home, waits until it is finished, opens it again and expects the lock
 * window, which a wrong pattern leaves shown and the stored one closes. The second shows a lock
 * window directly and checks that choosing forgot password with no safety question keeps it shown.
 * poll advances the main looper a second per step so the monitors' timed work comes due.
 */
package com.cmcm.multiaccount.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.dialog.AppLockWindow;
import com.cmcm.multiaccount.ui.dialog.AppLockWindowManager;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.HashUtils;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.multiaccount.app.R;

@RunWith(RobolectricTestRunner.class)
public class AppLockWindowTest {
    private static final String PKG = "com.android.chrome";

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void aLeftClonedBrowserIsStoppedAndOpenedAgainItIsLockedUntilTheStoredPattern() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installApp(PKG);
        Map<String, Service> running = TestHost.startServices();
        SandboxPackageManager.getInstance().installPackage(PKG, 0);
        AppPreferences.setAppEnabled(PKG, true);
        // The extra asks SecondaryAccountService to watch PKG with the lock monitor;
        // runStartedServices then delivers the intent to the running instance.
        app.startService(new Intent(app, SecondaryAccountService.class).putExtra("add_applock_monitor_target", PKG));
        TestHost.runStartedServices(running);
        AppPreferences.setLockPattern(HashUtils.md5("0125"));

        // opened from the private space's grid, which lets it in once without the lock
        AppPreferences.putBoolean("key_jump_from_home_activity", true);
        PackageHelper.launch(PKG, null, true, 1);
        ActivityController<? extends Activity> clone = TestHost.startNextActivity();
        // With a default of true a missing key reads as not yet used; the wait ends once the
        // launch has set the flag to false.
        poll(() -> !AppPreferences.getBoolean("key_jump_from_home_activity", true));
        // the user stays until the lock monitor has seen the clone in front on a later poll too
        poll(() -> ReflectionHelpers.getField(MonitorFactory.getMonitor(MonitorFactory.LOCK_MONITOR), "wasSandboxed"));
        TestHost.pressHome(clone);
        // the browser's close option is a minute
        poll(() -> clone.get().isFinishing());

        PackageHelper.launch(PKG, null, true, 1);
        TestHost.startNextActivity();
        poll(() -> AppLockWindowManager.getInstance().getWindow(PKG) != null
                && AppLockWindowManager.getInstance().getWindow(PKG).isShowing());
        AppLockWindow window = AppLockWindowManager.getInstance().getWindow(PKG);

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The lock window is the view added last to the window manager; its pattern view is found
        // by id.
        View lock = windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.appLockScreenView);
        // Dots 0, 1, 2, 5, 8 carry one dot more than the stored sequence, so the window stays; 0,
        // 1, 2, 5 below matches it and closes the window.
        TestHost.drawPattern(lock, 0, 1, 2, 5, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(window.isShowing());

        TestHost.drawPattern(lock, 0, 1, 2, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(window.isShowing());
    }

    @Test
    public void forgotPasswordWithNoSafetyQuestionLeavesTheLockShown() {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installApp(PKG);
        AppPreferences.setLockPattern(HashUtils.md5("0125"));
        // as the service keeps it
        AppLockWindow window = new AppLockWindow(PKG, new Handler(Looper.getMainLooper()));
        AppLockWindowManager.getInstance().put(PKG, window);
        window.show();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The toolbar menu opens a popup, and Screens.popupView finds its forgot-password item in
        // the latest popup window.
        windows.getViews().get(windows.getViews().size() - 1).findViewById(R.id.cmx_toolbar_applock_menu).performClick();
        Screens.popupView(R.id.menu_forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No safety question was stored in this test, and the window is expected to stay shown
        // after two seconds.
        assertTrue(window.isShowing());
    }

    /**
     * Lets the clock run a second at a time, with time for the monitors' polls, until the
     * condition holds.
     */
    private static void poll(Callable<Boolean> condition) throws Exception {
        // Up to 100 steps of 20 ms real time and 1 s of looper time, about 100 simulated seconds,
        // which covers the one-minute close option; the final call fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(condition.call());
    }
}
