/*
 * Service that hosts the IPluginManagerImpl binder. onCreate tries to enter the foreground and
 * then creates and starts the manager, onBind hands that same object to clients, and onDestroy
 * tears it down. Start commands are routed to the getIntentSender hook handler before default
 * handling.
 */
package com.cmcm.sandbox;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.sandbox.hook.handle.IActivityManagerHookHandle;
import com.cmcm.sandbox.pm.IPluginManagerImpl;

public class PluginManagerService extends Service {

    private static final String TAG = PluginManagerService.class.getSimpleName();
    private IPluginManagerImpl pluginManager;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        pluginManager = new IPluginManagerImpl(this);
        pluginManager.onCreate();
    }

    /**
     * Any Throwable from building the notification or from startForeground is printed and
     * swallowed, so manager creation still runs.
     */
    private void startForegroundNotification() {
        try {
            Notification notification = new Notification();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(0, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions are printed so that super.onDestroy still runs.
            pluginManager.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before any bind, so this returns the manager it built.
        return pluginManager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IActivityManagerHookHandle.getIntentSender.handleStartCommand(this, intent);
        return super.onStartCommand(intent, flags, startId);
    }
}
