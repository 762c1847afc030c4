package com.cmcm.multiaccount.upgrade;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.upgrade.cloud.PullCloudUpgradeSettingTask;
import com.cmcm.multiaccount.upgrade.cloud.PullUpgradePopupSettingTask;
import com.cmcm.multiaccount.upgrade.download.AutoDownloadTask;
import com.cmcm.multiaccount.upgrade.download.UpgradeService;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.cmcm.support.util.FileMd5;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

import mobi.g86bfd.r04b033e.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: with the pulled popup settings the dialog offers the upgrade to the versions in its range;
 * on Wi-Fi the upgrade service downloads the APK they name, and the dialog's button installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * A JUnit class rule starts the server once before the class's tests and stops it after them,
     * so its request log spans the whole class.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();
    /**
     * The path is the same under the server root and under stubs/data, where the reference copy
     * for the final MD5 check is read.
     */
    private static final String APK = "apk/V2-CMAppClone-2.0.0-170101000000.apk";

    @Test
    public void dialogInRangeInstallsTheDownloadedApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both settings are pulled before the dialog check below, which is expected to decide from
        // what these pulls stored.
        new PullCloudUpgradeSettingTask(app).pull();
        new PullUpgradePopupSettingTask(app).pull();

        // the popup setting's range is versionCode 1 to 1
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Changing the package info held by the shadow package manager changes the app's installed
        // version in place, with no reinstall.
        installed.versionCode = 2;
        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
        installed.versionCode = 1;
        assertTrue(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());

        // Wi-Fi comes up: the upgrade service's download task fetches the APK
        Robolectric.buildService(UpgradeService.class).create();
        connectWifi(app);
        String get = "GET /" + APK;
        // Polls at most 200 × 100 ms = 20 s, until the server has logged the APK request and the
        // download flag is clear. A timeout doesn't fail here; a missed or partial download shows
        // up later as a missing intent or an MD5 mismatch.
        for (int i = 0; i < 200 && !(SERVER.server.requests.contains(get) && !AutoDownloadTask.isAPKDownloading); i++) {
            Thread.sleep(100);
        }

        // The dialog needs a real activity to attach to, and the same activity's shadow records
        // the install intent that the click starts.
        Activity activity = Robolectric.setupActivity(Activity.class);
        UpgradeDialogWrapper.getInstance().showUpgradeDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Faster start of cloned apps", ((TextView) dialog.findViewById(R.id.msg1)).getText().toString());
        dialog.findViewById(R.id.upgrade_now).performClick();

        // Takes the first activity intent started from this activity since setup, which must be
        // the one the button click produced.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileMd5.getMd5(new File("stubs/data/" + APK)),
                FileMd5.getMd5(new File(install.getData().getPath())));
    }

    /**
     * Makes the connectivity and Wi-Fi managers report an active, connected Wi-Fi network with a
     * set network id. It then broadcasts CONNECTIVITY_ACTION and drains the main looper, so
     * receivers run before the method returns.
     */
    private static void connectWifi(Context app) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setNetworkId(1);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
