/*
 * Tests Back on the account panel window. One press, key down then key up, asks for the home
 * screen exactly once; shortly after, the panel hides and its window leaves the window manager.
 */
package com.cmcm.multiaccount.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.cmcm.multiaccount.testutil.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountPanelBackTest {

    @Test
    public void backOnTheAccountPanelGoesHomeOnceAndHidesIt() {
        Application app = RuntimeEnvironment.getApplication();
        Screens.installApp("com.whatsapp", "Chat");
        AccountPanel panel = new AccountPanel("com.whatsapp", new Handler(Looper.getMainLooper()));
        panel.show();
        // Idling runs whatever show() posted to the main looper, so the panel's window is in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = windows(app);
        // The newest window is taken to be the panel's, and the key events are sent straight to
        // it.
        View content = windows.get(windows.size() - 1);

        // one press of Back: the key goes down, then up
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // No second start is queued: the down and up pair counts as a single Back.
        assertNull(shadowOf(app).getNextStartedActivity());
        // 600 ms of main looper time lets a delayed hide run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(panel.isShowing());
        assertEquals(windows.size() - 1,
                windows(app).size());
    }

    /**
     * Lists the views added through the window manager, read from Robolectric's window manager
     * shadow.
     */
    private static List<View> windows(Context context) {
        ShadowWindowManagerImpl manager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return manager.getViews();
    }
}
