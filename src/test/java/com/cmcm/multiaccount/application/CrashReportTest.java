package com.cmcm.multiaccount.application;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void crashOnThreadLeavesCrashRecord() throws Exception {
        // CMApplication.onCreate has registered the crash handler with CrashDependence.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        // Nothing catches the exception, so it reaches the thread's uncaught-exception handler.
        thread.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "com.cmcm.multiaccount");
        File[] records = null;
        // Waits up to 500 x 10 ms = 5 s for the first record; if none comes, reading records[0]
        // below throws instead of failing the assert.
        for (int i = 0; i < 500 && (records == null || records.length == 0); i++) {
            Thread.sleep(10);
            records = dir.listFiles();
        }
        // CrashDependence.exitProcess pauses before it ends the process, and skips the kill and
        // the exit when the pause is interrupted: so this JVM lives on.
        thread.interrupt();
        // Waits until the handler has returned after the interrupt.
        thread.join();

        String record = new String(Files.readAllBytes(records[0].toPath()), "UTF-8");
        assertTrue(record, record.contains("java.lang.IllegalStateException: boom"));
    }
}
