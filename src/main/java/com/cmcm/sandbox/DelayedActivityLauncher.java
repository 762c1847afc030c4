/*
 * Singleton that defers activity launches until SandboxPackageManager reports its service
 * connected. When the service is down, it requests a connection, keeps the intent and polls every
 * 300 ms on the main looper, launching once connected. It stops polling about 5 s after the
 * deferral. setContext must be called first, because the context both starts the activities and
 * supplies the package compared in isIntentAllowed. Only one intent is held, so a second deferral
 * replaces the first and restarts the timer.
 */
package com.cmcm.sandbox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cmcm.sandbox.pm.SandboxPackageManager;

public class DelayedActivityLauncher {
    private static DelayedActivityLauncher INSTANCE = new DelayedActivityLauncher();

    private Context context;

    private long lastAttemptTime = 0;

    private Intent pendingIntent;

    private Handler handler;

    private Runnable retryRunnable;

    public static DelayedActivityLauncher getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Returns false only when the service is not connected, the intent names an explicit
     * component, a context is set, and that component's package differs from the context's
     * package. Null intents, implicit intents and an unset context all pass.
     */
    public boolean isIntentAllowed(Intent intent) {
        if (intent == null) {
            return true;
        }
        //如果isServiceConnected == true , 就不能再拦截了
        if (SandboxPackageManager.getInstance().isServiceConnected()) {
            return true;
        }
        ComponentName componentName = intent.getComponent();
        if (componentName != null
                && context != null
                && !componentName.getPackageName().equals(context.getPackageName())) {
            return false;
        }

        return true;
    }

    /**
     * Returns true for any non-null intent, whether it is launched now or deferred. NEW_TASK is
     * added because the stored context need not be an Activity.
     */
    public boolean startActivityOrDefer(Intent intent) {
        if (intent == null) {
            return false;
        }
        //连接上插件管理进程后，Activity不再被延时，直接拉起
        if (SandboxPackageManager.getInstance().isServiceConnected()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        }
        SandboxPackageManager.getInstance().connectService();

        initHandler();
        pendingIntent = intent;
        lastAttemptTime = System.currentTimeMillis();
        // Removing the callback before posting leaves at most one retry chain queued.
        handler.removeCallbacks(retryRunnable);
        handler.postDelayed(retryRunnable, 300);

        return true;
    }

    // keep polling until the service is connected, give up after 5 seconds
    private void retryLaunch() {
        // Elapsed time is measured from the latest deferral. Polls run at roughly 300, 600 ms and
        // so on, and once 5000 ms have passed nothing more is posted and the intent is not
        // launched.
        if (SandboxPackageManager.getInstance().isServiceConnected()) {
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pendingIntent);

        } else if (System.currentTimeMillis() - lastAttemptTime < 5000) {
            handler.postDelayed(retryRunnable, 300);
        }
    }

    /**
     * The handler is bound to the main looper so retries run on the UI thread whatever thread
     * called. The runnable is created only once, so removeCallbacks always matches the posted
     * instance.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (retryRunnable == null) {
            retryRunnable = new Runnable() {
                @Override
                public void run() {
                    retryLaunch();
                }
            };
        }
    }


}
