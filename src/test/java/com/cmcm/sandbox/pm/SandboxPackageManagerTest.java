/*
 * Drives SandboxPackageManager through the sandbox that TestHost starts. The SandboxHelper facade
 * is set up with a main-looper handler that records each message's code and a copy of its data.
 * The tests cover a clone's lifecycle, persistence checked through a fresh PluginManagerService
 * instance, and install failures with their reasons. Messages are delivered through the main
 * looper, so each test idles it before reading codes.
 */
package com.cmcm.sandbox.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.cmcm.cmsandbox.helper.SandboxHelper;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.sandbox.report.SandboxPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SandboxPackageManagerTest {

    private static final String PKG = "com.example.chat";

    /**
     * codes and data run in parallel: index i of both describes the same message.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> data = new ArrayList<>();
    private Application app;
    private ComponentName main;
    private SandboxPackageManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = TestHost.installApp(PKG);
        TestHost.startSandbox();
        // As CMApplication does: the facade with the app's handler, which connects the client.
        SandboxHelper.getInstance().init(app.getBaseContext(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
                // The Bundle is copied because the looper recycles a Message after it is handled,
                // which can clear its data.
                data.add(new Bundle(msg.getData()));
            }
        });
        // Runs what init posted to the main looper, so the manager is ready before any test uses
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        manager = SandboxPackageManager.getInstance();
    }

    @Test
    public void clonedAppIsInstalledListedLaunchedStoppedClearedAndRemoved() throws Exception {
        assertTrue(manager.isServiceConnected());
        // 1 is the success result; the failure test expects -2 and -1 instead.
        assertEquals(1, manager.installPackage(PKG, 0));

        assertEquals(Collections.singletonList(PKG), manager.getInstalledPackages());
        assertEquals(PKG, manager.getClonedPackages(0).get(0).packageName);
        assertEquals(PKG, manager.getPackageInfo(PKG, 0).packageName);
        assertTrue(manager.isPackageInstalled(PKG));

        // The launch is the tagged intent: decoding it gives the clone's launcher activity.
        assertEquals(main, com.cmcm.helper.SandboxHelper.decodeTaggedIntent(manager.getLaunchIntent(PKG))
                .getComponent());

        // Force-stopping and clearing data must both leave the package installed.
        manager.forceStopPackage(PKG);
        assertTrue(manager.isInstalled(PKG));

        // A file placed in the clone's data folder must be gone after clearPackageData.
        File saved = new File(SandboxPaths.getPluginDataPath(app, PKG), "prefs.xml");
        assertTrue(saved.createNewFile());
        manager.clearPackageData(PKG, 0);
        assertFalse(saved.exists());
        assertTrue(manager.isInstalled(PKG));

        manager.removePackage(PKG);
        assertFalse(manager.isPackageInstalled(PKG));
        assertTrue(manager.getInstalledPackages(0).isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two messages over the whole sequence, both naming PKG with a positive
        // report_time. So stopping and clearing data send none.
        assertEquals(Arrays.asList(101, 102), codes);
        assertEquals(PKG, data.get(0).getString("package_name"));
        assertEquals(PKG, data.get(1).getString("package_name"));
        assertTrue(data.get(0).getInt("report_time") > 0);
        assertTrue(data.get(1).getInt("report_time") > 0);
    }

    @Test
    public void clonesAreKeptInTheSandboxFoldersAcrossARestart() throws Exception {
        manager.installPackage(PKG, 0);

        // A second service instance built by Robolectric. Its answers must come from what the
        // first install left in the sandbox folders.
        IBinder restarted = Robolectric.setupService(com.cmcm.sandbox.PluginManagerService.class).onBind(null);
        IPluginManager again = IPluginManager.Stub.asInterface(restarted);
        assertEquals(Collections.singletonList(PKG), again.getAllPluginNames());
        assertEquals(PKG, again.getPackageInfo(PKG, 0).packageName);
    }

    @Test
    public void failedInstallsAreReportedWithTheirReason() throws Exception {
        // An absent package gives -2 with reason INVALID_APK, and installing PKG twice gives -1
        // with ALREADY_EXISTS. The single-entry list shows the failed repeat adds nothing.
        assertEquals(-2, manager.installPackage("com.example.absent", 0));
        manager.installPackage(PKG, 0);
        assertEquals(-1, manager.installPackage(PKG, 0));

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(103, 101, 103), codes);
        assertEquals("INVALID_APK", data.get(0).getString("reason"));
        assertEquals("ALREADY_EXISTS", data.get(2).getString("reason"));
        assertEquals(Collections.singletonList(PKG), manager.getInstalledPackages());
    }
}
