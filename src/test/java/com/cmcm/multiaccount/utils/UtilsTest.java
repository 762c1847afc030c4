package com.cmcm.multiaccount.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
