/*
 * Checks that a clone's sign-in updates its notification: with only the device's own account no
 * notification id is stored, and once the sandbox adds an account of its own type for the clone, a
 * notification built from notification_bar_layout appears under the id kept in the preferences.
 * The nickname set in the preferences stands for a profile fetched earlier.
 */
package com.cmcm.multiaccount.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import mobi.g86bfd.r04b033e.R;

@RunWith(RobolectricTestRunner.class)
public class AccountNotificationTest {
    private static final String PKG = "com.facebook.katana";
    private static final String TYPE = "com.facebook.auth.login";

    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void accountLoginInAMonitoredCloneUpdatesItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installApp(PKG);
        AccountManager accounts = AccountManager.get(app);
        // Added before the services start, so this account is already present when they do.
        shadowOf(accounts).addAccount(new Account("alice", TYPE));
        TestHost.startServices();
        SandboxPackageManager.getInstance().installPackage(PKG, 0);
        AppPreferences.setAppEnabled(PKG, true);
        AppPreferences.setSecondAccountActivated(PKG, true);
        AppPreferences.setNickname(PKG, "bob", "Bob"); // his profile was fetched before
        // Four seconds of main-looper time let the services' delayed work come due before the
        // first check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // one account only: no notification
        assertEquals(0, AppPreferences.getInt(PKG + "_notify_id", 0));

        // the clone signs in: the sandbox keeps the account under its own type
        shadowOf(accounts).addAccount(new Account(SandboxHelper.joinWithSeparator("bob", TYPE), "com.cmcm.sandbox.auth"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Up to 200 rounds 50 ms apart, about 10 s; each round idles the main looper and re-reads
        // the stored id, treating 0 as no notification yet.
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            int id = AppPreferences.getInt(PKG + "_notify_id", 0);
            shown = id == 0 ? null : shadowOf(notifications).getNotification(id);
        }
        assertNotNull(shown);
        // The layout id shows the notification uses the app's own bar layout.
        assertEquals(R.layout.notification_bar_layout, shown.contentView.getLayoutId());
    }
}
