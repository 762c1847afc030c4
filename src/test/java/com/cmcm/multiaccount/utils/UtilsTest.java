package com.cmcm.multiaccount.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void verticalBlurKeepsEachRowsOwnEdgePixels() {
        int[] in = {1, 1, 1, 7, 7, 7};
        int[] out = new int[6];
        BitmapBlur.blurVertical(in, out, 3, 2, 0);
        // written transposed: column by column, row 0 then row 1
        assertArrayEquals(new int[]{1, 7, 1, 7, 1, 7}, out);
    }

    @Test
    public void onListedDevicesUsageAccessNeedsUsageStatsToShow() {
        ShadowBuild.setModel("E2303");
        assertFalse(SystemUtils.hasUsageStatsPermission());

        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName("com.whatsapp").setLastTimeStamp(System.currentTimeMillis()).build());
        assertTrue(SystemUtils.hasUsageStatsPermission());
    }
}
