package com.cmcm.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Log of the sandbox. Every line goes to the system log; while log collection is enabled (the
 * feedback screen's checkbox) the lines are also kept, so that LogFileTask can write them to the
 * log file that a feedback report carries.
 */
public class Logger {

    /**
     * Keeps the newest 2000 lines; adding the 2001st drops the oldest.
     */
    private static final int MAX_LINES = 2000;

    private static final LinkedList<String> lines = new LinkedList<String>();

    /**
     * Off by default; only enableLog turns collection on. Writes to the system log do not depend
     * on it.
     */
    private static boolean logEnabled = false;

    public static void enableLog() {
        logEnabled = true;
    }

    /**
     * Stops collecting and drops the lines collected so far, so the log file is written empty.
     */
    public static void disableLog() {
        logEnabled = false;
        clearLines();
    }

    /**
     * The log file sits in the process's temporary folder, which Android points at the app's cache
     * folder.
     */
    static File getLogFile() {
        return new File(System.getProperty("java.io.tmpdir"), "cmx_sandbox.log");
    }

    private static void keep(String level, String tag, String msg, Throwable tr) {
        if (!logEnabled) {
            return;
        }
        // Logging threads and LogFileTask share lines, so every access holds its lock.
        synchronized (lines) {
            lines.add(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg
                    + (tr != null ? "\n" + Log.getStackTraceString(tr) : ""));
            // Each add goes at most one line over the cap, so a single removal brings the size
            // back to MAX_LINES.
            if (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
        }
    }

    static void clearLines() {
        synchronized (lines) {
            lines.clear();
        }
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        keep("D", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    /**
     * warn and w(tag, msg) both log a warning without a throwable.
     */
    public static void warn(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        keep("W", tag, msg, tr);
    }

    /**
     * Errors never carry a stack trace here; they are kept as level E.
     */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        keep("E", tag, msg, null);
    }

    /**
     * Writes the kept lines to the log file, then sends the handler a message whose data holds the
     * file's path under "LogPath" (null when the file could not be written).
     */
    public static class LogFileTask implements Runnable {

        private final Handler handler;

        public LogFileTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Copies under the lock and writes without it, so logging threads are not held up
            // while the file is written.
            List<String> copy;
            synchronized (lines) {
                copy = new ArrayList<String>(lines);
            }
            File file = getLogFile();
            String path = null;
            FileWriter writer = null;
            try {
                // FileWriter truncates the file, so nothing of an earlier log survives.
                writer = new FileWriter(file);
                for (String line : copy) {
                    writer.write(line);
                    writer.write('\n');
                }
                // Set only after every line is written; an IOException leaves path null.
                path = file.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Sent whether or not the write succeeded, so the handler always hears back.
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("LogPath", path);
            message.setData(data);
            handler.sendMessage(message);
        }
    }
}
