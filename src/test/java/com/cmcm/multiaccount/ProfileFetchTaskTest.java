/*
 * Checks that starting the home screen looks up a stored account's profile on a local stub server
 * and stores its nickname and avatar URL. It also checks that the secondary-account service then
 * downloads that avatar from the same server. The stub's URL reaches the app through a system
 * property, which is cleared when the server stops after the test. Both waits poll for at most 200
 * rounds of 50 ms.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.text.TextUtils;

import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.stub.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProfileFetchTaskTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests do not see the stub URL.
        System.clearProperty("cmcm.profile.facebook.url");
    }

    @Test
    public void homeScreenStoresTheNameAndPictureThatTheProfilePageGivesAndTheNotificationShowsIt()
            throws Exception {
        server = new StubServer(0, new File("stubs/data")).start();
        // Port 0 is passed and the URL is built from getPort(), so the test needs no fixed port.
        String host = "http://127.0.0.1:" + server.getPort();
        System.setProperty("cmcm.profile.facebook.url", host + "/facebook.com/search/results.php");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("ann.lee", "com.facebook.auth.login"));

        // Once a day the home screen looks up each account's profile.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Up to 200 rounds of 50 ms, about 10 s, running main-looper tasks each round, until an
        // avatar URL is stored for the account.
        for (int i = 0; i < 200 && TextUtils.isEmpty(AppPreferences.getAvatarUrl("com.facebook.katana", "ann.lee")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals("Ann Lee", AppPreferences.getNickname("com.facebook.katana", "ann.lee"));
        // The avatar URL sits on the stub's host: host plus /profile/ann.lee.jpg.
        assertEquals(host + "/profile/ann.lee.jpg", AppPreferences.getAvatarUrl("com.facebook.katana", "ann.lee"));

        // The clone's notification loads that picture for the account's avatar.
        TestHost.cloneApp("com.facebook.katana");
        AppPreferences.setAppEnabled("com.facebook.katana", true);
        AppPreferences.setSecondAccountActivated("com.facebook.katana", true);
        Robolectric.setupService(SecondaryAccountService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The flag's key is the package name followed directly by icon_downloadable_notify, with
        // no separator.
        for (int i = 0; i < 200 && !AppPreferences.getBoolean("com.facebook.katanaicon_downloadable_notify", false); i++) {
            Thread.sleep(50);
        }
        // The stub records each request line, so this shows that the picture was fetched from it.
        assertTrue(server.requests.contains("GET /profile/ann.lee.jpg"));
        assertTrue(AppPreferences.getBoolean("com.facebook.katanaicon_downloadable_notify", false));
    }
}
