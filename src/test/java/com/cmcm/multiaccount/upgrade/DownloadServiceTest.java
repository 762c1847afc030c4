package com.cmcm.multiaccount.upgrade;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.cmcm.multiaccount.testutil.StandInServer;
import com.cmcm.multiaccount.upgrade.download.DownloadBean;
import com.cmcm.multiaccount.upgrade.download.DownloadService;
import com.cmcm.multiaccount.upgrade.download.Downloadproxy;
import com.cmcm.multiaccount.upgrade.download.ErrorDispatchResult;
import com.cmcm.multiaccount.upgrade.download.IDownloadCallback;
import com.cmcm.support.util.FileMd5;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: a download handed to Downloadproxy runs in DownloadService with ranged requests and ends
 * checked against the server's MD5; a failing one is retried, then reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {
    /**
     * One server serves the whole class, on the fixed port that StandInServer.url uses, so its
     * request log also holds requests from earlier tests.
     */
    @ClassRule
    public static final StandInServer SERVER = new StandInServer();
    /**
     * The path is under the server's data folder; the served copy in stubs/data is read back to
     * compare MD5s.
     */
    private static final String APK = "apk/V2-CMAppClone-2.0.0-170101000000.apk";
    private Downloadproxy mProxy;

    @Before
    public void bindService() {
        // what Android does: start the service and hand its binder to bindService's connection
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        IBinder binder = service.onBind(new Intent(app, DownloadService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), binder);
        // Registers stats for the external storage folder: 100000 blocks, 50000 of them free and
        // 50000 available. Storage queries there then return nonzero space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        // The binder is registered before initInstance, so any bind the proxy makes is answered by
        // this service.
        mProxy = Downloadproxy.initInstance(app);
    }

    private Listener download(String path) throws InterruptedException {
        Listener listener = new Listener();
        DownloadBean bean = new DownloadBean(StandInServer.url(path),
                new File(Environment.getExternalStorageDirectory(), "dl/" + path.hashCode() + ".apk").getPath(), listener);
        mProxy.addTask(bean);
        // Idles the main looper once so queued main-thread work runs, then waits up to 20 seconds
        // on the listener's latch; a timeout fails the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("download ended", listener.done.await(20, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void downloadCompletesWithServerMd5() throws Exception {
        Listener listener = download(APK);
        assertEquals(Collections.singletonList("complete"), listener.events);
        File file = new File(listener.bean.getPath());
        assertEquals(FileMd5.getMd5(new File("stubs/data/" + APK)), FileMd5.getMd5(file));
        assertTrue(SERVER.server.requests.contains("GET /" + APK));
    }

    @Test
    public void failingDownloadIsRetriedThenReported() throws Exception {
        // Counts only requests made after this point, since the class-wide server keeps earlier
        // tests' requests.
        int before = SERVER.server.requests.size();
        Listener listener = download("apk/missing.apk");
        assertEquals(Collections.singletonList("fail"), listener.events);
        // the first try and three retries
        assertEquals(4, Collections.frequency(SERVER.server.requests.subList(before, SERVER.server.requests.size()),
                "GET /apk/missing.apk"));
    }

    /**
     * The latch opens at the first complete or fail callback. The test thread reads events and
     * bean after the latch, while they are written wherever the callbacks run, hence the
     * thread-safe list and the volatile field. Every other callback is ignored, so events holds
     * only endings, and a second ending would fail the tests' single-element checks.
     */
    static class Listener implements IDownloadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        final java.util.List<String> events = new java.util.concurrent.CopyOnWriteArrayList<String>();
        volatile DownloadBean bean;

        private void end(String event, DownloadBean b) {
            bean = b;
            events.add(event);
            done.countDown();
        }

        @Override public void onComplete(DownloadBean b) { end("complete", b); }
        @Override public void onFail(DownloadBean b) { end("fail", b); }
        @Override public void onStart(DownloadBean b) { }
        @Override public void onRestoreDownload(DownloadBean b) { }
        @Override public void onWait(DownloadBean b) { }
        @Override public void onUpdate(DownloadBean b) { }
        @Override public void onStop(DownloadBean b) { }
        @Override public void onResume(DownloadBean b) { }
        @Override public void onCancel(DownloadBean b) { }
        @Override public void onDestroy(DownloadBean b) { }
        @Override public void onConnectionSuccess(DownloadBean b) { }
        @Override public void onException(DownloadBean b, int errorCode, ErrorDispatchResult r) { }
        @Override public long getId() throws RemoteException { return 1; }
        @Override public IBinder asBinder() { return null; }
    }
}
