package com.cmcm.sandbox.report;

import android.app.Application;
import android.content.Context;
import android.os.Build;


import java.io.FileInputStream;
import java.io.IOException;

/**
 * What a crash report tells of this process: whether it runs a cloned app, which one, and the
 * process's name.
 */
public class ReportSession {

    /**
     * Volatile, so a crash handler on another thread sees the name set at process start.
     */
    private static volatile String packageName;

    /**
     * Set when a cloned app's process starts (PluginProcessManager).
     */
    public static void setPackageName(String clonedPackage) {
        packageName = clonedPackage;
    }

    public static boolean isPluginProcess() {
        return packageName != null;
    }

    /**
     * The cloned package that this process runs, or null outside a cloned app's process.
     */
    public static String getPackageName() {
        return packageName;
    }

    /**
     * The context is not needed (crash handlers have none); null when the name cannot be read.
     */
    public static String getProcessName(Context context) {
        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            // cmdline holds the arguments separated by NUL bytes; the name is the bytes before the
            // first NUL, and a longer name is cut at 256 bytes.
            byte[] buffer = new byte[256];
            // An empty file gives -1, which leaves end at 0, so an empty string comes back rather
            // than null.
            int length = in.read(buffer);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
