package com.cmcm.multiaccount.upgrade.util;

import java.io.UnsupportedEncodingException;

/**
 * Reads a UTF-8 string from a byte buffer.
 */
public class DecodeHelper {

    private final byte[] mData;

    public DecodeHelper(byte[] data) {
        mData = data;
    }

    /**
     * Decodes the first len bytes.
     */
    public String decodeStr(int len) throws UnsupportedEncodingException {
        // A len past the buffer's end throws IndexOutOfBoundsException. Malformed bytes become
        // replacement characters.
        return new String(mData, 0, len, "UTF-8");
    }
}
