/*
 * Three separate utility checks run under Robolectric: the vertical blur on a tiny pixel array,
 * the icon lookup for a package listed in the cloud's app file, and the usage-access check on a
 * set device model. Native graphics mode makes Bitmap real, so the icon's width is an actual
 * measured value.
 */
package com.cmcm.multiaccount.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.testutil.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Test
    public void verticalBlurKeepsEachRowsOwnEdgePixels() {
        // The input is two rows of three pixels, all 1s then all 7s. The expected output pairs 1
        // and 7 per column, so no value from one row leaks into the other.
        int[] in = {1, 1, 1, 7, 7, 7};
        int[] out = new int[6];
        BitmapBlur.blurVertical(in, out, 3, 2, 0);
        // written transposed: column by column, row 0 then row 1
        assertArrayEquals(new int[]{1, 7, 1, 7, 1, 7}, out);
    }

    @Test
    public void anAppOfTheCloudsListShowsItsReservedIconFromTheAssets() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package must be installed on the host first, or there is no app to give an icon for.
        TestHost.installApp("com.facebook.katana");
        // the cloud's app list, as the scheduled pull stores it
        Files.copy(Paths.get("stubs/data/cloud/app_recommendation.json"),
                new File(app.getFilesDir(), "appclone_cloud_app_recommendation.json").toPath());
        // The copy has to come before reload so the manager reads the list. Files.copy without
        // REPLACE_EXISTING throws if the file is already there.
        AppManager.getInstance().reload();

        Bitmap icon = PackageHelper.getAppIconBitmap("com.facebook.katana", 60);
        // Asking for size 60 gives a bitmap 60 pixels wide.
        assertEquals(60, icon.getWidth());
    }

    @Test
    public void onListedDevicesUsageAccessNeedsUsageStatsToShow() {
        // With no usage stats recorded the check must be false. After one entry with a current
        // timestamp is added, it must turn true.
        ShadowBuild.setModel("E2303");
        assertFalse(SystemUtils.hasUsageStatsPermission());

        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.whatsapp").setLastTimeStamp(System.currentTimeMillis()).build());
        assertTrue(SystemUtils.hasUsageStatsPermission());
    }
}
