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

    public static String url(String path) {
        return "http://127.0.0.1:" + StubServer.PORT + "/" + path;
    }
}
