package com.cmcm.multiaccount.testutil;

import com.cmcm.stub.StubServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.BindException;

/**
 * Runs the stand-in server (stubs/) for a test class, on the port that the cloud settings asset
 * names. Another build on this machine may hold the port for a while: then it waits.
 */
public class StandInServer extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // The port is tried every half second for up to two minutes (120000 ms). After that the
        // BindException fails the whole test class.
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                server = new StubServer(StubServer.PORT, new File("stubs/data")).start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Waits until no request has come for quietMillis, and returns how many have come in all.
     */
    public int awaitQuiet(long quietMillis) throws InterruptedException {
        int seen = server.requests.size();
        // quietSince moves on each time the count grows, so the wait ends only after quietMillis
        // with no new request. With 100 ms polls it can run up to 100 ms over.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < quietMillis; ) {
            Thread.sleep(100);
            if (seen != server.requests.size()) {
                seen = server.requests.size();
                quietSince = System.currentTimeMillis();
            }
        }
        return seen;
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + StubServer.PORT + "/" + path;
    }
}
