package com.cmcm.multiaccount.upgrade.util;

public class Commons {

    /**
     * Returns -1 when the text is not a number.
     */
    public static long parseLong(String value) {
        return parseLong(value, -1);
    }

    /**
     * Trims first, so " 42 " gives 42. Null or bad text gives defValue.
     */
    public static long parseLong(String value, long defValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return defValue;
        }
    }
}
