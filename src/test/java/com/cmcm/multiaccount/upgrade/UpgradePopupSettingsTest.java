/*
 * Checks that the upgrade dialog decision follows the popup settings file as it is now on disk,
 * not as it was first parsed. The test pulls settings, raises the installed versionCode to 2 and
 * expects no dialog. It then rewrites the file's upper bound to 2, advances its timestamp and
 * expects the dialog.
 */
package com.cmcm.multiaccount.upgrade;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.upgrade.cloud.PullUpgradePopupSettingTask;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: popup settings that a later pull replaces are read again, not kept from the earlier parse. */
@RunWith(RobolectricTestRunner.class)
public class UpgradePopupSettingsTest {
    /**
     * A class rule must be static; JUnit starts it once before the class's first test and stops it
     * after the last.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();

    @Test
    public void aReplacedSettingsFileIsReadAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This pull runs first so that the settings file read back further down already exists.
        new PullUpgradePopupSettingTask(app).pull();
        // Robolectric hands back its own stored PackageInfo, so editing versionCode changes what
        // the package manager reports for this app.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 2;
        // the pulled range is versionCode 1 to 1
        assertFalse(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());

        // a later pull widens the range to versionCode 2
        File file = new File(app.getFilesDir(), "appclone_cloud_popup_upgrade_setting.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // This replace matches only this exact spacing; if the file is formatted differently the
        // text stays the same and the final assertion fails.
        Files.write(file.toPath(), json.replace("\"forceDialogVersionHigh\": 1", "\"forceDialogVersionHigh\": 2")
                .getBytes(StandardCharsets.UTF_8));
        // Pushes the modification time 1000 ms past the rewrite's, so the file now differs from
        // the earlier one in timestamp as well as content.
        file.setLastModified(file.lastModified() + 1000);
        assertTrue(UpgradeDialogWrapper.getInstance().shouldShowUpgradeDialog());
    }
}
