/*
 * Hashes a string with MD5, and md5 passes its 16-byte digest to toHex for lowercase hexadecimal
 * output.
 */
package com.cmcm.multiaccount.utils;

import java.security.MessageDigest;

public class HashUtils {
    /**
     * Bytes come from the platform default charset; any exception, including a null input, yields
     * null instead of a hash.
     */
    public static String md5(final String s) {
        try {
            final MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(s.getBytes());
            return toHex(instance.digest());
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static String toHex(final byte[] array) {
        if (array == null) {
            return null;
        }
        final int length = array.length;
        final StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; ++i) {
            // Masking before the shift avoids sign extension: byte 0xAB emits 'a' then 'b', so the
            // output is twice the array length.
            sb.append("0123456789abcdef".charAt((array[i] & 0xF0) >>> 4));
            sb.append("0123456789abcdef".charAt(array[i] & 0xF));
        }
        return sb.toString();
    }
}
