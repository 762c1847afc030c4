package com.cmcm.multiaccount.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import mobi.multiaccount.app.R;

/**
 * Keeps the app's background work in the foreground: startInForeground(service) puts a service
 * there under the app's one ongoing notification, and this service, once started, runs under the
 * same notification.
 */
public class BootstrapService extends Service {
    /**
     * Every foreground service here uses this id, so they share one notification rather than
     * adding one each.
     */
    private static final int NOTIFICATION_ID = 0x5a;

    private static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.statusbar_icon_24)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    public static void startInForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, buildNotification(service));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startInForeground(this);
        // If the system kills the service, it is restarted, and onStartCommand puts it back in the
        // foreground.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
