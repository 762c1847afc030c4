/*
 * Tests the notification bar switches for cloned apps. setUp clones PKG with its second account
 * active, then waits until SecondaryAccountService shows the clone's notification. Each test turns
 * the bar off, either for the one app from its row in the per-app list or for all apps from the
 * main switch screen, and waits for that notification to go. Broadcasts whose action ends in "All"
 * are counted, to check when the all-apps switch sends them.
 */
package com.cmcm.multiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.g86bfd.r04b033e.R;

@RunWith(RobolectricTestRunner.class)
public class SwitchSettingTest {
    private static final String PKG = "com.whatsapp";

    private Application app;
    private ShadowNotificationManager notifications;

    /** A clone of PKG with a second account, and the service showing its notification. */
    @Before
    public void setUp() throws Exception {
        // Drops the cached preferences, so values set by an earlier test are read anew.
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestHost.cloneApp(PKG);
        AppPreferences.setAppEnabled(PKG, true);
        AppPreferences.setSecondAccountActivated(PKG, true);
        // Creating the service starts its notification work; idling the main looper for 3 seconds
        // lets its delayed posts run before waitFor checks.
        Robolectric.setupService(SecondaryAccountService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(true);
    }

    /** Waits until the clone's own notification is shown (or gone). */
    private void waitFor(boolean shown) throws InterruptedException {
        // Tries up to 100 times, 30 ms apart, with a main looper idle each time (about 3 seconds),
        // then asserts whatever state was reached.
        for (int i = 0; i < 100 && shown != (notification() != null); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(shown, notification() != null);
    }

    private Notification notification() {
        // The clone's notification id is kept in the preference PKG + "_notify_id"; when none is
        // stored, id 0 is looked up.
        return notifications.getNotification(AppPreferences.getInt(PKG + "_notify_id", 0));
    }

    private List<String> refreshesAndClears() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only actions ending in "All", the broadcasts this test treats as the all-apps
            // refreshes and clears.
            if (intent.getAction().endsWith("All")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void notificationBarOffForOneAppRemovesItsNotification() throws Exception {
        NewSwitchSettingActivity switches = Robolectric.buildActivity(NewSwitchSettingActivity.class).setup().get();
        switches.findViewById(R.id.goto_notify_setting).performClick();
        AppSwitchSettingActivity perApp = Robolectric.buildActivity(AppSwitchSettingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = perApp.findViewById(R.id.list_view);
        // Lays out the list's rows so that getChildAt(0) returns a view. setUp cloned only PKG,
        // and the test expects row 0 to be PKG's row.
        shadowOf(list).populateItems();

        list.performItemClick(list.getChildAt(0), 0, 0);

        assertFalse(AppPreferences.isNotifyBarEnabled(PKG));
        waitFor(false);
    }

    @Test
    public void notificationBarOffForAllAppsClearsOnlyWhenSwitched() throws Exception {
        ActivityController<NewSwitchSettingActivity> controller =
                Robolectric.buildActivity(NewSwitchSettingActivity.class).setup();
        controller.pause().resume();
        // Pausing and resuming without touching the switch must send no such broadcast.
        assertEquals(new ArrayList<String>(), refreshesAndClears());

        controller.get().findViewById(R.id.btn_notify_click_area).performClick();

        assertFalse(AppPreferences.isAllAppsNotifyBarEnabled());
        waitFor(false);
        ImageView phone = controller.get().findViewById(R.id.img_phone_notify);
        assertEquals(R.drawable.phone_notification_disable, shadowOf(phone.getDrawable()).getCreatedFromResId());
        // After the switch has been turned off, the next pause and resume send exactly one such
        // broadcast.
        controller.pause().resume();
        assertEquals(1, refreshesAndClears().size());
    }
}
