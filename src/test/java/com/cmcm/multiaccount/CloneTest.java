/*
 * Each test starts from fresh AppPreferences, with the Chat app installed on the device and the
 * sandbox connected, then drives activities and services through Robolectric. A launch is checked
 * by taking the next intent the app started, decoding the sandbox's tagged intent, and comparing
 * its component with Chat's main activity. Shortcuts are checked through the launcher broadcasts
 * the app sent. cloneChat sets up a finished clone directly when a test does not need the install
 * screen.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cmcm.helper.SandboxHelper;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.ui.activity.AssociatedAppActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.activity.PluginRemoveActivity;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragLayer;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Cloning an app from the home grid (with the app that goes with it), launching the clone, and
 * removing it by drag and drop.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneTest {
    // on the grid's list of apps to clone
    private static final String CHAT = "com.whatsapp";

    private Application app;
    /**
     * Chat's main activity as installed on the device; a launched clone must decode to it.
     */
    private ComponentName main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the preferences of this test's app, not of the one before it
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        main = Screens.installApp(CHAT, "Chat");
        Screens.connectSandbox();
    }

    @Test
    public void tappingAnAppInTheGridClonesItAndStartLaunchesTheClone() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        final NonScrollableGridView grid = (NonScrollableGridView) home.findViewById(R.id.grid_app);
        // Waits until the grid holds its first app; clicking before then would find no item.
        Screens.waitFor(() -> grid.getAdapter().getItem(0) != null);
        // Clicking the first cell, an app not cloned yet, is expected to start the install screen.
        grid.performItemClick(null, 0, 0);
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(PluginInstallActivity.class.getName(), install.getComponent().getClassName());

        // The install screen is built from the very intent home started, so it gets the package to
        // clone.
        PluginInstallActivity installer = Robolectric.buildActivity(PluginInstallActivity.class, install)
                .setup().get();
        final View start = installer.findViewById(R.id.btn_start);
        // The start button shows once the install has finished; only then are the sandbox and the
        // preferences checked.
        Screens.waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertTrue(SandboxPackageManager.getInstance().isPackageInstalled(CHAT));
        assertTrue(AppPreferences.isAppEnabled(CHAT));

        start.performClick();
        // The clone's launch goes out as a tagged intent; decoding it must give Chat's main
        // activity.
        assertEquals(main, SandboxHelper.decodeTaggedIntent(shadowOf(app).getNextStartedActivity()).getComponent());
    }

    @Test
    public void aCloneAfterTheFirstSaysThatItIsCloned() throws Exception {
        // False here means a clone was made before, which is the case whose screen shows the
        // already-installed text.
        AppPreferences.putBoolean("key_first_plugin_installed", false);
        // Opened directly with the package extra, without going through the home grid.
        Intent install = new Intent(app, PluginInstallActivity.class).putExtra("key_appclone_package_name", CHAT);
        PluginInstallActivity installer = Robolectric.buildActivity(PluginInstallActivity.class, install)
                .setup().get();
        final View start = installer.findViewById(R.id.btn_start);
        Screens.waitFor(() -> start.getVisibility() == View.VISIBLE);
        assertTrue(installer.findViewById(R.id.txt_installed).isShown());
    }

    @Test
    public void aClonesHomeScreenShortcutLaunchesIt() throws Exception {
        // an icon in layers, as launcher icons often are: the shortcut's picture draws each layer
        Drawable layer = app.getPackageManager().getApplicationIcon(CHAT);
        // The replacement icon is Chat's real icon stacked twice.
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, new LayerDrawable(new Drawable[]{layer, layer}));
        cloneChat();
        // The intent inside the install broadcast is what the launcher would start on a tap.
        Intent shortcut = lastShortcut("com.android.launcher.action.INSTALL_SHORTCUT");

        // Setting up the delegate activity with that intent plays the tap on the shortcut.
        Robolectric.buildActivity(LaunchDelegateActivity.class, shortcut).setup();
        assertEquals(main, SandboxHelper.decodeTaggedIntent(shadowOf(app).getNextStartedActivity()).getComponent());
    }

    @Test
    public void tappingTheSecondAccountOnTheNotificationLaunchesTheClone() throws Exception {
        cloneChat();
        Robolectric.setupService(SecondaryAccountService.class);
        // the intent of the notification's second account (NotificationHelper.updateAccountView)
        Intent tap = new Intent(app, AccountSwitchActivity.class).putExtra("ClickAccountIcon", 1)
                .putExtra("app_name", CHAT).putExtra("account_name", "ann");

        AccountSwitchActivity panel = Robolectric.buildActivity(AccountSwitchActivity.class, tap).setup().get();
        // The panel finishes at once, having only passed the launch on.
        assertTrue(panel.isFinishing());
        assertEquals(main, SandboxHelper.decodeTaggedIntent(shadowOf(app).getNextStartedActivity()).getComponent());
    }

    @Test
    public void droppingACellOnDeleteAndConfirmingRemovesTheCloneAndItsShortcut() throws Exception {
        cloneChat();
        Intent shortcut = lastShortcut("com.android.launcher.action.INSTALL_SHORTCUT");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Dropping on the delete target asks for confirmation instead of removing at once.
        NonScrollableGridView grid = dragFirstCellOnto(home, R.id.layout_delete);

        // Home starts the confirm screen for a result, so its answer must come back to home.
        ShadowActivity.IntentForResult confirm = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PluginRemoveActivity.class.getName(), confirm.intent.getComponent().getClassName());
        PluginRemoveActivity remove = Robolectric.buildActivity(PluginRemoveActivity.class, confirm.intent)
                .setup().get();
        remove.findViewById(R.id.common_dialog_right_button).performClick();
        assertTrue(remove.isFinishing());
        // Robolectric does not hand the result back on its own. Passing the remove screen's code
        // and intent here makes home's onActivityResult run, so the removal the next lines check
        // can happen.
        shadowOf(home).receiveResult(confirm.intent, shadowOf(remove).getResultCode(),
                shadowOf(remove).getResultIntent());

        assertFalse(SandboxPackageManager.getInstance().isPackageInstalled(CHAT));
        assertFalse(AppPreferences.isAppEnabled(CHAT));
        // The grid's first item is gone once Chat's clone is removed.
        assertNull(grid.getAdapter().getItem(0));
        // The launcher drops the shortcut whose intent is the one that it was given.
        assertEquals(shortcut.toUri(0), lastShortcut("com.android.launcher.action.UNINSTALL_SHORTCUT").toUri(0));
    }

    @Test
    public void droppingAnAppNotClonedYetOnAddShortcutClonesItAndCreatesItsShortcut() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Chat is not cloned yet, so the add-shortcut drop has to clone it before making the
        // shortcut.
        dragFirstCellOnto(home, R.id.layout_add_shortcut);
        // The clone and its shortcut come later than the drop, hence the wait for the broadcast.
        Screens.waitFor(() -> lastShortcut("com.android.launcher.action.INSTALL_SHORTCUT") != null);

        assertTrue(SandboxPackageManager.getInstance().isPackageInstalled(CHAT));
        // The shortcut's intent must launch the freshly made clone, just as one made from the
        // install screen does.
        Robolectric.buildActivity(LaunchDelegateActivity.class,
                lastShortcut("com.android.launcher.action.INSTALL_SHORTCUT")).setup();
        assertEquals(main, SandboxHelper.decodeTaggedIntent(shadowOf(app).getNextStartedActivity()).getComponent());
    }

    @Test
    public void cloningAnAppClonesTheAppThatGoesWithItAndHomeSaysSo() throws Exception {
        // Two apps that go together; only Facebook is cloned and enabled by the test itself.
        Screens.installApp("com.facebook.katana", "Facebook");
        Screens.installApp("com.facebook.orca", "Messenger");
        SandboxPackageManager.getInstance().installPackage("com.facebook.katana", 0);
        AppPreferences.setAppEnabled("com.facebook.katana", true);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // Opening home is expected to clone Messenger as well, which can happen after setup
        // returns.
        Screens.waitFor(() -> SandboxPackageManager.getInstance().isPackageInstalled("com.facebook.orca"));
        assertTrue(AppPreferences.isAppEnabled("com.facebook.orca"));
        // Pausing and resuming home is the point where it is expected to tell the user about
        // Messenger.
        controller.pause().resume();

        Intent told = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(AssociatedAppActivity.class.getName(), told.getComponent().getClassName());
        AssociatedAppActivity dialog = Robolectric.buildActivity(AssociatedAppActivity.class, told).setup().get();
        // The dialog text is the resource string formatted with the added app first and the app it
        // goes with second.
        assertEquals(dialog.getString(R.string.associated_app_content, "Messenger", "Facebook"),
                ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        dialog.findViewById(R.id.common_dialog_right_button).performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * Long-presses the grid's first cell and drops it, with one finger, on the target with this id.
     */
    private static NonScrollableGridView dragFirstCellOnto(HomeActivity home, int targetId) throws Exception {
        final NonScrollableGridView grid = (NonScrollableGridView) home.findViewById(R.id.grid_app);
        Screens.waitFor(() -> grid.getAdapter().getItem(0) != null);
        // The long-click listener is called directly, standing in for a press, with the first
        // child view as the cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // Runs what the long press posted on the main looper within 100 ms, so the drop targets
        // are showing before the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View drop = home.findViewById(targetId);
        assertTrue(drop.isShown());
        DragLayer layer = (DragLayer) home.findViewById(R.id.drag_layer);
        int[] target = new int[2];
        int[] origin = new int[2];
        drop.getLocationOnScreen(target);
        layer.getLocationOnScreen(origin);
        // This is the centre of the target in the drag layer's coordinates. With the target at
        // screen x 200, the layer at x 0 and a width of 120, x is 200 - 0 + 60 = 260.
        float x = target[0] - origin[0] + drop.getWidth() / 2;
        float y = target[1] - origin[1] + drop.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // The drag started with the long click, so no ACTION_DOWN is sent; a move to the centre,
        // then a lift there, drops the cell on the target.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the drop posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    /**
     * A clone as the install screen leaves it: in the sandbox, enabled, with its shortcut.
     */
    private void cloneChat() throws Exception {
        // Installs into the sandbox with flags 0 before enabling, then asks home to add the
        // shortcut that lastShortcut later finds.
        SandboxPackageManager.getInstance().installPackage(CHAT, 0);
        AppPreferences.setAppEnabled(CHAT, true);
        HomeActivity.addAppShortcut(CHAT);
    }

    private Intent lastShortcut(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks the broadcasts newest first, so the latest shortcut for the action wins; only
        // shortcuts that open LaunchDelegateActivity count.
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent shortcut = sent.get(i).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (action.equals(sent.get(i).getAction()) && shortcut.getComponent().getClassName()
                    .equals(LaunchDelegateActivity.class.getName())) {
                return shortcut;
            }
        }
        // Null when no such broadcast was sent, which the add-shortcut test polls on.
        return null;
    }
}
