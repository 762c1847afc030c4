/*
 * Checks the app's reaction to a configuration change: it broadcasts a refresh-all action and
 * restarts SecondaryAccountService with a locale flag, and that service, once it handles the
 * intent, drops the account panels it had built. A panel is stored before the change so that its
 * removal can be observed.
 */
package com.cmcm.multiaccount.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.dialog.AccountPanel;
import com.cmcm.multiaccount.ui.dialog.AccountPanelManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocaleChangeTest {
    @Rule
    public StandInServer server = new StandInServer();

    @Test
    public void localeChangeBroadcastsRefreshAllAndRestartsTheServiceWithLocaleChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.installApp("com.whatsapp");
        Map<String, Service> running = TestHost.startServices();
        AccountPanelManager.getInstance().put("com.whatsapp",
                new AccountPanel("com.whatsapp", new Handler(Looper.getMainLooper())));

        // The callback gets a copy of the current configuration, so the test drives
        // onConfigurationChanged directly rather than changing the device's settings.
        app.onConfigurationChanged(new Configuration(app.getResources().getConfiguration()));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, so broadcasts sent earlier during start-up
        // don't matter.
        assertEquals("com.secondaccount.intent.action.RefreshAll", sent.get(sent.size() - 1).getAction());
        Intent restart = shadowOf(app).peekNextStartedService();
        assertEquals(SecondaryAccountService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("locale_changed", false));
        // Until this call the restart intent is only recorded, not handled; the panel check below
        // depends on the running service receiving it.
        TestHost.runStartedServices(running);
        // the panels in the old language are gone, to be built again in the new one
        assertNull(AccountPanelManager.getInstance().get("com.whatsapp"));
    }
}
