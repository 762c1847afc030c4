/*
 * Notification listener service that only logs each posted and removed status-bar notification and
 * takes no other action; @TargetApi marks its use of the API 18 NotificationListenerService.
 */
package com.cmcm.multiaccount.notification;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.cmcm.multiaccount.utils.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationMonitorService extends NotificationListenerService {
    public static final String TAG = Logger.classTag(NotificationMonitorService.class);

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Logger.debug(TAG, "onNotificationPosted!");
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Logger.debug(TAG, "onNotificationRemoved!");
    }

}
