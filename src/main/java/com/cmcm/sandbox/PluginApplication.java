/*
 * Application that hands its base context, and then a logging message handler, to
 * PluginProcessManager before starting SandboxStarter. Because attachBaseContext runs before
 * onCreate, the process manager sees the context first.
 */
package com.cmcm.sandbox;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cmcm.helper.Logger;
import com.cmcm.sandbox.report.SandboxStarter;

public class PluginApplication extends Application{

    private static final String TAG = PluginApplication.class.getSimpleName();

    /**
     * Created during class initialization without an explicit looper, so it binds to the loading
     * thread's looper. It only logs each message and its data.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log(TAG, "Processing message: " + msg + " bundle:" + msg.getData());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PluginProcessManager.getInstance().onCreate(getBaseContext(), messageHandler);
        SandboxStarter.start();
    }

    @Override
    protected void attachBaseContext(Context base) {
        PluginProcessManager.getInstance().onAttachBaseContext(base);
        super.attachBaseContext(base);
    }
}
