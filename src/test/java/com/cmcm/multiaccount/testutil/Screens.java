package com.cmcm.multiaccount.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Driving the app's screens: the device's apps, the sandbox the app binds at its start, the app's
 * worker threads and timers, and its popups.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Installs an app on the device with its label and a picture icon; returns its launcher
     * activity.
     */
    public static ComponentName installApp(String packageName, String label) {
        ComponentName main = TestHost.installApp(packageName);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(packageName).applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).setApplicationIcon(packageName, new BitmapDrawable(RuntimeEnvironment.getApplication()
                .getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        return main;
    }

    /**
     * The app bound the sandbox's service at its start, before the service was up: Android then
     * hands the binder over once the service runs.
     */
    public static void connectSandbox() {
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.startSandbox();
        SandboxPackageManager.getInstance().connectService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's threads and the main looper's clock run until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The view with this id in the popup window shown last.
     */
    public static View popupView(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id);
    }
}
