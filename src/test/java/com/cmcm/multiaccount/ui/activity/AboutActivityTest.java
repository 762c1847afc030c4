/*
 * Checks the hidden channel display on the About screen: taps on the version line are counted, and
 * the tenth tap within one stay on the screen shows a toast naming the channel.
 */
package com.cmcm.multiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mobi.g86bfd.r04b033e.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.performClick();
        }
    }

    @Test
    public void tenTapsOnTheVersionInOneVisitShowTheChannel() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        View version = controller.get().findViewById(R.id.app_version);

        tap(version, 5);
        // Pausing and resuming restarts the count. Five taps before it and nine after make
        // fourteen with no toast, which only holds if the first five were dropped.
        controller.pause().resume();
        tap(version, 9);
        assertNull(ShadowToast.getLatestToast());
        tap(version, 1);
        // the manifest's channel
        assertEquals("Channel ID:200001", ShadowToast.getTextOfLatestToast());
    }
}
