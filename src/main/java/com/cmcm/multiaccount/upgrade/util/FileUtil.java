package com.cmcm.multiaccount.upgrade.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Read once, when the class loads.
     */
    public static final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Replaces the file with the bytes, making its folders; returns false on failure.
     */
    public static boolean saveByteToSDFile(byte[] data, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // FileOutputStream truncates the file, so it holds only these bytes. If the folders
            // could not be made, the open fails and this returns false.
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file as UTF-8 text, or null when it is missing or unreadable.
     */
    public static String readFileToString(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return new String(IoUtils.readFully(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Covers both a missing file (FileNotFoundException) and a failed read.
            return null;
        }
    }
}
