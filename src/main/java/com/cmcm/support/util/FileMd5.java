/*
 * Hashes a file with MD5 by streaming it through MessageDigest in 8 KB chunks and returns the
 * digest as hex.
 */
package com.cmcm.support.util;

import com.cmcm.multiaccount.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileMd5 {

    /**
     * Lower-case hex MD5 of the whole file.
     */
    public static String getMd5(File file) throws IOException {
        // Opened outside the try: if opening fails, the exception leaves at once and there is no
        // stream to close.
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // The single-type import makes this the multiaccount HashUtils, not this package's own
            // HashUtils.
            return HashUtils.toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
