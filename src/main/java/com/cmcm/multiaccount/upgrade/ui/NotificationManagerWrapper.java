/*
 * Shared helper that posts and cancels status bar notifications, allowing only the five IDs
 * declared as constants. cancelNotification and both send methods first check the ID against a set
 * built from those constants and throw a RuntimeException for any other value. The send methods
 * fill a custom RemoteViews layout with title, message and an optional right icon, the second also
 * setting right-side text, and post it through the system NotificationManager under the given ID,
 * so a later cancelNotification with that ID removes it.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.Arrays;
import java.util.HashSet;

import mobi.g86bfd.r04b033e.R;

/**
 * @ClassName: NotificationManagerWrapper
 * @Description: NotificationManagerWrapper 在该单例类处理有关通知栏的接口
 */
public class NotificationManagerWrapper {
    public static final int NOTIFICATION_UPGRADE = 100001; //升级
    public static final int NOTIFICATION_CONNECTING = 100002;
    public static final int NOTIFICATION_FIRST_START_SERVICE = 100003; //首次
    public static final int NOTIFICATION_MEDIA = 100004;
    public static final int NOTIFICATION_FIVE_STAR = 100005;

    /**
     * Created eagerly when the class loads, so the duplicate-ID check in the constructor runs
     * then, and a throw there surfaces as a class initialization error.
     */
    private static NotificationManagerWrapper instance = new NotificationManagerWrapper();

    private Integer[] mNotificationId = new Integer[]{
            NOTIFICATION_UPGRADE,
            NOTIFICATION_CONNECTING,
            NOTIFICATION_FIRST_START_SERVICE,
            NOTIFICATION_MEDIA,
            NOTIFICATION_FIVE_STAR,
    };
    /**
     * Instance fields are initialized in order before the constructor body, so the array exists
     * when this set is built and both exist when the constructor compares them.
     */
    private HashSet<Integer> mHashNotificationIdSet = new HashSet<>(Arrays.asList(mNotificationId));

    private NotificationManagerWrapper() {
        // A set drops duplicates, so if two constants shared a value the set would hold 4 entries
        // against 5 array slots and construction would throw.
        if (mHashNotificationIdSet.size() != mNotificationId.length) {
            throw new RuntimeException("There are equal id in notification id.");
        }
    }

    public static NotificationManagerWrapper getInstance() {
        return instance;
    }


    public void cancelNotification(int notificationId) {
        if (!mHashNotificationIdSet.contains(notificationId)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        Context context = SystemUtils.getAppContext();
        // When no app context is available the call does nothing.
        if (context != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * 发送正常层次的通知, 没有右边文字区域,只有右边图标区域
     */
    public void sendNormalNotification(int notificationId, CharSequence tickerText, CharSequence title, CharSequence msg,
                                       PendingIntent pendingIntent, int flags, int smallIconRid) {
        if (!mHashNotificationIdSet.contains(notificationId)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        NotificationManager mNotificationManager =
                (NotificationManager) SystemUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // A flags value of 0 or below falls back to auto-cancel, so the notification disappears
        // when tapped; a positive value replaces it entirely rather than being combined with it.
        int DEFAULT_STATUSBAR_FLAGS = Notification.FLAG_AUTO_CANCEL;
        Notification notification = new Notification();
        notification.icon = R.drawable.statusbar_icon_24;
        notification.flags = flags > 0 ? flags : DEFAULT_STATUSBAR_FLAGS;
        // Zero defaults means no default sound, vibration or lights are applied.
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = pendingIntent;
        RemoteViews contentView = new RemoteViews(SystemUtils.getAppContext().getPackageName(),
                R.layout.notification_transfer_event);
        contentView.setTextViewText(R.id.titleTextView, title);
        contentView.setTextViewText(R.id.msgTextView, msg);

        // With 0 or a negative resource ID the right icon keeps whatever visibility the layout
        // gives it.
        if (smallIconRid > 0) {
            contentView.setViewVisibility(R.id.right_icon, View.VISIBLE);
            contentView.setImageViewResource(R.id.right_icon, smallIconRid);
        }
        notification.contentView = contentView;

        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * 发送正常层次的通知, 右边 既有文本区域 也有图标区域
     */
    public void sendNormalNotificationWithRightText(int notificationId, CharSequence tickerText, CharSequence title, CharSequence msg,
                                                    PendingIntent pendingIntent, int flags, int smallIconRid, CharSequence linkRight) {
        if (!mHashNotificationIdSet.contains(notificationId)) {
            throw new RuntimeException("The notification id is not defined.");
        }
        NotificationManager mNotificationManager =
                (NotificationManager) SystemUtils.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        int DEFAULT_STATUSBAR_FLAGS = Notification.FLAG_AUTO_CANCEL;
        Notification notification = new Notification();
        notification.icon = R.drawable.statusbar_icon_24;
        notification.flags = flags > 0 ? flags : DEFAULT_STATUSBAR_FLAGS;
        notification.defaults = 0;
        notification.tickerText = tickerText;
        notification.contentIntent = pendingIntent;
        RemoteViews contentView = new RemoteViews(SystemUtils.getAppContext().getPackageName(),
                R.layout.notification_transfer_event);
        contentView.setTextViewText(R.id.titleTextView, title);
        contentView.setTextViewText(R.id.msgTextView, msg);
        // Same steps as sendNormalNotification, plus the text for the right-hand text view.
        contentView.setTextViewText(R.id.right_text, linkRight);
        if (smallIconRid > 0) {
            contentView.setViewVisibility(R.id.right_icon, View.VISIBLE);
            contentView.setImageViewResource(R.id.right_icon, smallIconRid);
        }
        notification.contentView = contentView;

        mNotificationManager.notify(notificationId, notification);

    }

    /**
     * Returns null for a null title and an unstyled builder for an empty one; otherwise the whole
     * text is colored white, and the inclusive end lets text appended later take the same color.
     */
    private SpannableStringBuilder getTitleSpannableText(String title) {
        SpannableStringBuilder titleSp = null;
        if (title == null) {
            titleSp = null;
        } else {
            titleSp = new SpannableStringBuilder(title);
            if (!TextUtils.isEmpty(title)) {
                String color = "#ffffff";
                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(color));
                titleSp.setSpan(span, 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        return titleSp;
    }

}
