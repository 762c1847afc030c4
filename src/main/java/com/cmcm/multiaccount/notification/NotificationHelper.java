/*
 * Builds and keeps one ongoing status-bar notification per cloned app, showing its first- and
 * second-ranked accounts side by side, with each slot and the whole notification opening
 * AccountSwitchActivity. Work starts from three places: broadcasts caught by notificationReceiver,
 * login and logout callbacks from the account monitor, and a refreshAll posted three seconds after
 * construction. fetchAccountIcons runs on a private worker thread and fills iconCache and the
 * per-package iconFlags bits. It then calls refreshNotification, which posts to the main handler
 * to build RemoteViews, fill both slots and the base view, and send the notification. Notification
 * ids are stored per package in AppPreferences and also serve as bases for PendingIntent request
 * codes. onDestroy undoes the registrations made by the constructor and cancels the notifications.
 */
package com.cmcm.multiaccount.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.ProfileFetchTask;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.monitor.AccountEventAdapter;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.monitor.Monitor;
import com.cmcm.multiaccount.monitor.MonitorFactory;
import com.cmcm.multiaccount.monitor.MonitorListener;
import com.cmcm.multiaccount.ui.CircleIconTransform;
import com.cmcm.multiaccount.ui.activity.AccountSwitchActivity;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.g86bfd.r04b033e.R;

public class NotificationHelper {
    private static final String TAG = Logger.classTag(NotificationHelper.class);

    /**
     * Default avatars are static, so every construction replaces them; fetchAccountIcons puts them
     * into the cache for avatar packages instead of downloading.
     */
    private static Bitmap majorIcon = null;
    private static Bitmap minorIcon = null;

    private Context context = null;
    private Handler workerHandler;
    private Handler mainHandler;

    private NotificationManagerCompat notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Maps a package to a two-slot array: index 0 holds the rank-1 account icon and index 1 the
     * rank-2 icon. It is written on the worker thread and read on the main thread by
     * getAccountIcon.
     */
    private HashMap<String, Bitmap[]> iconCache = null;
    /**
     * Per-package bit set: 0x1 means the rank-1 avatar was downloaded, 0x2 means the rank-2 avatar
     * was downloaded. A failed fetch clears the bit, so a cached fallback app icon is not shown as
     * an avatar.
     */
    private HashMap<String, Integer> iconFlags = null;
    /**
     * Guards only the creation of a package's iconCache entry, not the later writes into its
     * array.
     */
    private final Object iconLock = new Object();

    /**
     * Package names that currently have a posted notification; sendNotification adds on success
     * and cancelNotification removes.
     */
    private ArrayList<String> notifiedAccounts;
    /**
     * Holds a package's RemoteViews only while one refreshNotification run builds them; the entry
     * is removed at the end of that run.
     */
    private HashMap<String, RemoteViews> remoteViewsMap = null;
    /**
     * Kept so onDestroy can remove exactly the listeners registered here.
     */
    private HashMap<String, MonitorListener> monitorCallbacks;

    private String unusedString = null;

    /**
     * The given handler runs every notify and cancel call and all RemoteViews work; icon downloads
     * go to the worker thread created below.
     */
    public NotificationHelper(Handler handler) {
        context = SystemUtils.getAppContext();
        notificationManager = NotificationManagerCompat.from(context);
        notificationBuilder = new NotificationCompat.Builder(context);
        monitorCallbacks = new HashMap<>();

        mainHandler = handler;

        // The thread must be started before getLooper, which waits until the looper exists.
        HandlerThread thread = new HandlerThread("cm worker");
        thread.start();
        workerHandler = new Handler(thread.getLooper());

        iconCache = new HashMap<>();
        iconFlags = new HashMap<>();
        notifiedAccounts = new ArrayList<>();
        remoteViewsMap = new HashMap<>();

        // 读取默认的两个图标,尺寸需根据设备重新计算
        Drawable draw = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.major_default, null);
        Bitmap bmp = SystemUtils.drawableToBitmap(draw);

        // getDimension returns pixels as a float; the cast truncates it, for example 40.5 becomes
        // 40.
        int defaultSize = (int) context.getResources().getDimension(R.dimen
                .notify_bar_account_icon_diameter);

        // Defaults are scaled to the same diameter as downloaded avatars so that both slots render
        // at one size.
        majorIcon = Bitmap.createScaledBitmap(
                bmp, defaultSize, defaultSize, true);

        Drawable drawableMinor = ResourcesCompat.getDrawable(context.getResources(),
                R.drawable.minor_default, null);
        Bitmap newBitmap = SystemUtils.drawableToBitmap(drawableMinor);

        minorIcon = Bitmap.createScaledBitmap(
                newBitmap, defaultSize, defaultSize, true);

        // 注册账号监听回调
        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);
        // One AccountCallback is created per app, so logins and logouts are reported per package.
        if (monitor != null) {
            List<AppConfigInfo> appList = AppManager.getInstance().getAppList();
            for (AppConfigInfo appConfigInfo : appList) {
                if (appConfigInfo != null) {
                    AccountCallback callback = new AccountCallback();
                    monitor.addPackage(appConfigInfo.pkgName);
                    monitor.addListener(appConfigInfo.pkgName, callback);
                    monitorCallbacks.put(appConfigInfo.pkgName, callback);
                    Logger.debug(TAG, "register account monitor callback: " + appConfigInfo.pkgName);
                }
            }
        }

        // Clear and Refresh actions come from the home page; the two badge actions only trigger a
        // per-package refresh.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.secondaccount.intent.action.ClearApp");
        intentFilter.addAction("com.secondaccount.intent.action.ClearAll");
        intentFilter.addAction("com.secondaccount.intent.action.RefreshApp");
        intentFilter.addAction("com.secondaccount.intent.action.RefreshAll");
        intentFilter.addAction("action_show_notification_badge");
        intentFilter.addAction("action_dismiss_notification_badge");

        // Registered with the application context and unregistered in onDestroy, so each instance
        // needs a matching onDestroy call.
        context.registerReceiver(notificationReceiver, intentFilter);

        // The first full refresh runs 3000 ms after construction on the main handler.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        }, 1000 * 3);
    }

    /**
     * If the app is disabled or its notification bar is off, nothing happens; an existing
     * notification is not cancelled on this path.
     */
    private void refreshNotification(final String packageName) {
        if (AppPreferences.isAppEnabled(packageName) && isNotifyBarEnabled(packageName)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int rank = 0;
                    List<AccountInfo> accountList = AccountHelper.getAccountInfos(packageName);
                    // For avatar packages, or when account info may not be read, the real list is
                    // replaced by two placeholder entries built from the package name, so both
                    // slots are drawn from the app icon.
                    if (AppManager.getInstance().getAvatarPkgNames().contains(packageName) || !AppPreferences.isAccountInfoAccessible(packageName)) {
                        accountList.clear();
                        accountList.add(new AccountInfo(packageName, "", "", 1));
                        accountList.add(new AccountInfo(packageName, "", "", 2));
                    }

                    for (AccountInfo info : accountList) {
                        Logger.debug(TAG, "account list: " + info.getAppName() + ": " + info.toString());
                    }

                    // Fewer than two accounts means there is nothing to pair, so the package's
                    // notification is cancelled.
                    if (accountList.size() >= 2) {
                        String appName = accountList.get(0).getAppName();

                        int notifyId = getOrCreateNotifyId(appName);

                        // The builder is shared by all packages, so setContent points it at this
                        // package's views just before sendNotification builds from it. Because the
                        // map entry is removed at the end of each run, fresh views are built on
                        // every refresh.
                        if (remoteViewsMap.get(appName) == null) {
                            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                                    R.layout.notification_bar_layout);

                            notificationBuilder
                                    .setContent(remoteViews)
                                    .setOngoing(true)
                                    .setSmallIcon(R.drawable.statusbar_icon_24);

                            remoteViewsMap.put(appName, remoteViews);
                        }

                        // The first rank-1 account fills slot 0 and the first rank-2 account fills
                        // slot 1; rank counts the slots filled. With ranks 1 and 3, rank ends at 1
                        // and nothing is sent.
                        for (AccountInfo account : accountList) {
                            if (1 == account.getRank()) {
                                updateAccountView(0, account);
                                rank++;
                                Logger.debug(TAG, "find major account");
                                break;
                            }
                        }

                        for (AccountInfo account : accountList) {
                            if (2 == account.getRank()) {
                                updateAccountView(1, account);
                                rank++;
                                Logger.debug(TAG, "find minor account");
                                break;
                            }
                        }

                        // The notification is sent only when both slots were filled; the base view
                        // is set up last so it uses the current language and app icon.
                        if (rank == 2) {
                            setupBaseView(accountList.get(0).getAppName());
                            sendNotification(notifyId, accountList.get(0));
                        }

                        if (remoteViewsMap.get(appName) != null) {
                            remoteViewsMap.remove(appName);
                        }
                    } else {
                        cancelNotification(getNotifyId(packageName), packageName);
                    }
                }
            });
        }
    }

    /**
     * Crosses the sandbox's installed packages with the cloned-enabled list. Installed, enabled
     * apps get an icon fetch, which ends in a refresh; others are cancelled. An empty list on
     * either side cancels everything. A RemoteException is printed and ends the pass.
     */
    public void refreshAll() {
        try {
            List<String> list = SandboxPackageManager.getInstance().getInstalledPackages();
            if (list != null && list.size() > 0) {
                List<String> cloneList = AppPreferences.getClonedEnabledApps();
                if (cloneList != null && cloneList.size() > 0) {
                    for (String pkgName : cloneList) {
                        if (!TextUtils.isEmpty(pkgName)) {
                            if (list != null && list.contains(pkgName) && isNotifyBarEnabled(pkgName)) {
                                fetchAccountIcons(pkgName);
                            } else {
                                cancelNotification(getNotifyId(pkgName), pkgName);
                            }
                        }
                    }
                } else {
                    cancelAllNotifications();
                }
            } else {
                cancelAllNotifications();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refresh and badge actions skip private apps, but an empty or missing package name still
     * passes the check.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if ("com.secondaccount.intent.action.ClearApp".equals(intent.getAction())) {
                Logger.debug(TAG, "disabled from home page");
                String packageName = intent.getStringExtra("key_appclone_package_name");
                cancelNotification(getNotifyId(packageName), packageName);
            } else if ("com.secondaccount.intent.action.ClearAll".equals(intent.getAction())) {
                Logger.debug(TAG, "clear all notifications");
                cancelAllNotifications();
            } else if ("com.secondaccount.intent.action.RefreshApp".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("key_appclone_package_name");
                Logger.debug(TAG, "enabled from home page: " + packageName);
                if (TextUtils.isEmpty(packageName) || !AppManager.getInstance().isPrivateApp(packageName)) {
                    fetchAccountIcons(packageName);
                }
            } else if ("com.secondaccount.intent.action.RefreshAll".equals(intent.getAction())) {
                Logger.debug(TAG, "start home page: refresh all");
                refreshAll();
            } else if ("action_show_notification_badge".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("extra_package_name");
                Logger.debug(TAG, "show notification badge for " + packageName);
                if (TextUtils.isEmpty(packageName) || !AppManager.getInstance().isPrivateApp(packageName))
                    refreshNotification(packageName);
            } else if ("action_dismiss_notification_badge".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("extra_package_name");
                Logger.debug(TAG, "dismiss notification badge for " + packageName);
                if (TextUtils.isEmpty(packageName) || !AppManager.getInstance().isPrivateApp(packageName))
                    refreshNotification(packageName);
            }
        }
    };

    /**
     * The language comes from the resource configuration, but the TW/HK check uses the default
     * locale. English uses the en cover, Chinese uses the en cover for TW or HK and the cn cover
     * otherwise, and any other language keeps the layout's own image.
     */
    private void setupBaseView(String packageName) {
        if (packageName != null) {
            String sysLanguage = context.getResources().getConfiguration().locale.getLanguage();
            Logger.debug(TAG, "language: " + sysLanguage);

            if (sysLanguage.endsWith("en")) {
                getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
            } else if (sysLanguage.endsWith("zh")) {
                if (Locale.getDefault().getCountry().equals("TW") || Locale.getDefault().getCountry().equals("HK")) {
                    getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_en);
                } else {
                    getRemoteViews(packageName).setImageViewResource(R.id.second_account_cover, R.drawable.snd_tag_small_cn);
                }
            }

            getRemoteViews(packageName).setTextViewText(R.id.text_on_notify_bar, context.getString(R.string.title_on_notify_bar));

            // Both sizes read the same dimension; textViewSize is only logged.
            int appIconSize = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
            int textViewSize = (int) context.getResources().getDimension(R.dimen.notify_bar_app_icon_diameter);
            Bitmap bitmap = PackageHelper.getAppIconBitmap(packageName, appIconSize);
            getRemoteViews(packageName).setImageViewBitmap(R.id.app_icon_on_major, bitmap);
            getRemoteViews(packageName).setImageViewBitmap(R.id.app_icon_on_minor, bitmap);
            Logger.debug(TAG, "app icon bitmap width: " + bitmap.getWidth() + ", " + appIconSize + ", " + textViewSize);
        }

        // ClickAccountIcon -1 marks a tap on the notification body rather than on an account slot.
        Intent intent1 = new Intent(context, AccountSwitchActivity.class);
        intent1.putExtra("app_name", packageName);
        intent1.putExtra("ClickAccountIcon", -1);
        // Request code notifyId - 1 keeps this intent apart from the slot intents (notifyId + 0
        // and notifyId + 1), so FLAG_UPDATE_CURRENT does not overwrite them. For notifyId 1000 the
        // codes are 999, 1000 and 1001.
        PendingIntent baseContentIntent = PendingIntent.getActivity(context,
                getNotifyId(packageName) - 1, intent1,
                PendingIntent.FLAG_UPDATE_CURRENT);
        getRemoteViews(packageName).setOnClickPendingIntent(R.id.navigation_root_on_notify_bar, baseContentIntent);
    }

    // 获取点击通知栏多账号触发事件的基数，只有在新增通知栏的时候才会创建
    private int getNotifyId(String packageName) {
        // Returns 0 when no id is stored; cancel paths treat 0 as "never shown" because they
        // require notifyId > 0.
        return AppPreferences.getInt(packageName + "_notify_id", 0);
    }

    /**
     * Returns the stored id, or derives one from the current millisecond time truncated to int and
     * made positive, then stores it. A truncated value of -123456 becomes id 123456, and later
     * runs reuse it.
     */
    private int getOrCreateNotifyId(String packageName) {
        int notifyId = getNotifyId(packageName);
        if (notifyId == 0) {
            notifyId = AppPreferences.getInt(packageName + "_notify_id", 0);
            if (notifyId == 0) {
                notifyId = Math.abs((int) System.currentTimeMillis());
                AppPreferences.putInt(packageName + "_notify_id", notifyId);
            }
        }

        return notifyId;
    }

    /**
     * Rank 1 reads index 0 and rank 2 reads index 1; any other rank, or a package with no cache
     * entry, yields null.
     */
    private Bitmap getAccountIcon(AccountInfo account) {
        Bitmap icon = null;
        String appName = account.getAppName();
        if (iconCache.containsKey(appName)) {
            if (account.getRank() == 1) {
                Logger.debug(TAG, appName + " get icon: " + iconCache.get(appName)[0]);
                icon = iconCache.get(appName)[0];
            } else if (account.getRank() == 2) {
                Logger.debug(TAG, appName + " get icon: " + iconCache.get(appName)[1]);
                icon = iconCache.get(appName)[1];
            }
            Logger.debug(TAG, "account icon bitmap width: " + (icon == null ? icon : (icon.getWidth())));
        }

        return icon;
    }

    private RemoteViews getRemoteViews(String packageName) {
        return remoteViewsMap.get(packageName);
    }

    /**
     * clickAccountIcon 0 fills the first slot and any other value fills the second. It is also the
     * offset added to notifyId for this slot's request code.
     */
    private void updateAccountView(int clickAccountIcon, AccountInfo account) {
        RemoteViews remoteView = getRemoteViews(account.getAppName());

        Intent navigationIntent = new Intent(context, AccountSwitchActivity.class);
        navigationIntent.putExtra("ClickAccountIcon", clickAccountIcon);
        navigationIntent.putExtra("app_name", account.getAppName());
        navigationIntent.putExtra("account_name", account.getName());
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                getNotifyId(account.getAppName()) + clickAccountIcon, navigationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug(TAG, "create remote view: " + account.getAppName() + ": " + clickAccountIcon + ", name: " + account.getName());
        int defaultSize = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
        Bitmap appBitmap = PackageHelper.getAppIconBitmap(account.getAppName(), defaultSize);

        int nameId = 0;
        int iconId = 0;
        int iconSrcId = 0;
        int rootId = 0;
        boolean canDownloadIcon = true;
        // A cached icon is shown only if this slot's iconFlags bit is set; missing flags count as
        // not downloaded. With flags 0x2, slot 0 gets false and slot 1 gets true.
        if (clickAccountIcon == 0) {
            nameId = R.id.first_account_name;
            iconId = R.id.first_account_icon;
            iconSrcId = R.drawable.avatar_circle;
            rootId = R.id.first_account_root;
            if (iconFlags.get(account.getAppName()) == null) {
                canDownloadIcon = false;
            } else {
                boolean isDownloaded = (iconFlags.get(account.getAppName()) & 0x00000001) > 0;
                canDownloadIcon = isDownloaded;
            }
        } else {
            nameId = R.id.second_account_name;
            iconId = R.id.second_account_icon;
            iconSrcId = R.drawable.avatar_circle_white;
            rootId = R.id.second_account_root;
            if (iconFlags.get(account.getAppName()) == null) {
                canDownloadIcon = false;
            } else {
                boolean isDownloaded = (iconFlags.get(account.getAppName()) & 0x00000002) > 0;
                canDownloadIcon = isDownloaded;
            }
        }

        String displayName = AccountHelper.getShortName(account.getName());
        Bitmap userIconBitmap = getAccountIcon(account);

        // Avatar or inaccessible packages show the plain app icon with the name hidden, and both
        // small app-icon overlays are hidden too.
        if (AppManager.getInstance().getAvatarPkgNames().contains(account.getAppName()) || !AppPreferences.isAccountInfoAccessible(account.getAppName())) {
            remoteView.setImageViewBitmap(iconId, appBitmap);
            remoteView.setViewVisibility(nameId, View.GONE);
            remoteView.setViewVisibility(R.id.app_icon_on_major, View.GONE);
            remoteView.setViewVisibility(R.id.app_icon_on_minor, View.GONE);
        } else {
            // Order of preference: a downloaded avatar, then the short account name over a circle
            // background, then the app icon.
            if (userIconBitmap != null && canDownloadIcon) {
                remoteView.setViewVisibility(nameId, View.GONE);
                remoteView.setImageViewBitmap(iconId, userIconBitmap);
            } else if (!TextUtils.isEmpty(displayName)) {
                remoteView.setTextViewText(nameId, displayName);
                remoteView.setImageViewResource(iconId, iconSrcId);
                remoteView.setViewVisibility(nameId, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(nameId, View.GONE);
                remoteView.setImageViewBitmap(iconId, appBitmap);
            }
        }

        // The badge view belongs to the second slot, yet both slot updates set it from the same
        // preference, so it ends up in one state.
        if (AppPreferences.isShowBadge(account.getAppName())) {
            remoteView.setViewVisibility(R.id.second_account_icon_badge, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.second_account_icon_badge, View.INVISIBLE);
        }

        remoteView.setOnClickPendingIntent(rootId, contentIntent);
    }

    /**
     * Builds from the shared builder, whose content view was set by refreshNotification, so this
     * must follow that setup in the same main-thread run.
     */
    public void sendNotification(int notifyId, AccountInfo account) {
        Logger.debug(TAG, "send notification: " + notifyId);

        Notification notification = notificationBuilder.build();
        // Assignment replaces every flag the builder set, leaving only FLAG_NO_CLEAR.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notification.priority = Notification.PRIORITY_MAX;
        // The visibility field exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            notification.visibility = Notification.VISIBILITY_PUBLIC;
        }

        // 保证每次通知的时候都把时间改变
        notification.when = System.currentTimeMillis();

        // A notify failure is printed, and notifiedAccounts is updated only when notify succeeds.
        try {
            notificationManager.notify(notifyId, notification);
            if (!notifiedAccounts.contains(account.getAppName())) {
                notifiedAccounts.add(account.getAppName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enablement is checked again on the worker because preferences may change between posting and
     * running.
     */
    private void fetchAccountIcons(final String packageName) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isNotifyBarEnabled(packageName)) {
                    List<AccountInfo> list = AccountHelper.getAccountInfos(packageName);
                    synchronized (iconLock) {
                        if (!iconCache.containsKey(packageName)) {
                            iconCache.put(packageName, new Bitmap[2]);
                        }
                    }

                    Logger.debug(TAG, "try to fetch the account icon");

                    for (AccountInfo account : list) {
                        Bitmap bmp = null;
                        int placeHolder;

                        // Rank 1 uses the major placeholder; every other rank uses the minor one.
                        if (account.getRank() == 1) {
                            placeHolder = R.drawable.major_default;
                        } else {
                            placeHolder = R.drawable.minor_default;
                        }
                        Drawable placeHolderDrawable = ResourcesCompat.getDrawable(
                                context.getResources(), placeHolder, null);

                        // Avatar packages get the static defaults with no download, no flag change
                        // and no statistics report.
                        if (AppManager.getInstance().getAvatarPkgNames().contains(account.getAppName())) {
                            if (account.getRank() == 1) {
                                iconCache.get(packageName)[0] = majorIcon;
                            } else if (account.getRank() == 2) {
                                iconCache.get(packageName)[1] = minorIcon;
                            }
                        } else {
                            String avatarUrl = AppPreferences.getAvatarUrl(packageName, account.getName());
                            // Makes up to three synchronous Picasso loads, which is why this runs
                            // on the worker thread. Each exception is printed and the next attempt
                            // starts; the loop stops at the first non-null bitmap.
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                for (int i = 0; i < 3; i++) {
                                    try {
                                        bmp = Picasso.with(context)
                                                .load(avatarUrl)
                                                .placeholder(placeHolderDrawable)
                                                .error(placeHolderDrawable)
                                                .transform(new CircleIconTransform())
                                                .get();
                                        Logger.debug(TAG, "fetch count: " + i + ", icon: " + bmp);
                                        if (bmp != null) {
                                            int defaultSize = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
                                            bmp = Bitmap.createScaledBitmap(
                                                    bmp, defaultSize, defaultSize, true);
                                            // The downloadable preference is only ever set true
                                            // here, on a successful fetch.
                                            saveIconDownloadable(packageName, true);
                                            break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Logger.debug(TAG, "fetch the account icon for: " + packageName + ": " + bmp);

                            // calculate the icon flag
                            int result = iconFlags.get(packageName) == null ? 0 : iconFlags.get(packageName);
                            if (bmp != null) {
                                if (account.getRank() == 1) {
                                    iconCache.get(packageName)[0] = bmp;
                                    result = (0x00000001 | result);
                                } else if (account.getRank() == 2) {
                                    iconCache.get(packageName)[1] = bmp;
                                    result = (0x00000002 | result);
                                }
                            } else {
                                // On failure the app icon is cached for the slot, and the cleared
                                // flag stops updateAccountView from treating it as an avatar.
                                int defaultSize = (int) context.getResources().getDimension(R.dimen.notify_bar_account_icon_diameter);
                                Bitmap bitmap = PackageHelper.getAppIconBitmap(packageName, defaultSize);
                                if (account.getRank() == 1) {
                                    iconCache.get(packageName)[0] = bitmap;
                                    result = (~0x00000001 & result) & 0x00000003;
                                } else if (account.getRank() == 2) {
                                    iconCache.get(packageName)[1] = bitmap;
                                    result = (~0x00000002 & result) & 0x00000003;
                                }
                            }
                            iconFlags.put(packageName, result);

                            HashMap<String, String> map = new HashMap<>();
                            map.put("app_name", packageName);
                            // The report sends "1" for a fetched avatar and "2" when there was no
                            // URL or every attempt failed.
                            map.put("result", bmp != null ? "1" : "2");

                            Statistics.report("multiapplock_portrait_info", map);
                        }
                    }

                    // A single refresh after all accounts are processed, so both slots see the
                    // updated cache and flags.
                    refreshNotification(packageName);
                }
            }
        });
    }

    /**
     * Posted to the main handler, so it runs in order with pending refreshes; ids of 0 or less are
     * ignored.
     */
    public void cancelNotification(final int notifyId, final String packageName) {
        Logger.debug(TAG, "cancel notification: " + notifyId);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (notifyId > 0) {
                    notificationManager.cancel(notifyId);
                    if (notifiedAccounts.contains(packageName)) {
                        notifiedAccounts.remove(packageName);
                    }
                }
            }
        });
    }

    /**
     * Covers only packages in the cloned-enabled list that have a stored id.
     */
    public void cancelAllNotifications() {
        List<String> appList = AppPreferences.getClonedEnabledApps();
        for (String packageName : appList) {
            int notifyId = getNotifyId(packageName);
            if (notifyId > 0) {
                cancelNotification(notifyId, packageName);
            }
        }
    }

    private void saveIconDownloadable(String pkg, Boolean value) {
        // The key joins the package name and suffix with no separator.
        AppPreferences.putBoolean(pkg + "icon_downloadable_notify", value.booleanValue());
    }

    /**
     * All three preferences must be true: the second account is activated, this app's bar is on,
     * and the global bar switch is on.
     */
    private Boolean isNotifyBarEnabled(String pkg) {
        boolean result = AppPreferences.isSecondAccountActivated(pkg)
                && AppPreferences.isNotifyBarEnabled(pkg)
                && AppPreferences.isAllAppsNotifyBarEnabled();

        Logger.debug(TAG, "isNotifyBarEnabled = " + result);
        return result;
    }

    /**
     * Cancels are posted to the main handler, so they run after this method returns.
     */
    public void onDestroy() {
        Logger.debug(TAG, "on destroy");

        if (notificationReceiver != null) {
            context.unregisterReceiver(notificationReceiver);
        }

        Monitor monitor = MonitorFactory.getMonitor(MonitorFactory.ACCOUNT_MONITOR);

        if (monitor != null) {
            for (Map.Entry<String, MonitorListener> entry : monitorCallbacks.entrySet()) {
                monitor.removeListener(entry.getKey(), entry.getValue());
                Logger.debug(TAG, "unregister account monitor callback success: " + entry.getKey());
            }

            monitorCallbacks.clear();
        }

        cancelAllNotifications();
    }

    /**
     * Each instance is tied to one package through the constructor's registration loop.
     */
    private class AccountCallback extends AccountEventAdapter {

        public AccountCallback() {
        }

        /**
         * Starts a profile fetch only when no nickname is stored, then refetches icons, which ends
         * in a notification refresh.
         */
        @Override
        public void onLogin(AccountInfo account) {
            Logger.debug(TAG, "enter call back onAddAccount");
            String pkg = account.getAppName();
            if (pkg != null) {
                if (TextUtils.isEmpty(AppPreferences.getNickname(pkg, account.getName()))) {
                    new ProfileFetchTask(pkg, account.getName()).execute();
                }

                fetchAccountIcons(pkg);
            }
        }

        /**
         * A rank-1 logout that leaves no accounts on an installed app either shows the guide or
         * tries the monthly prompt.
         */
        @Override
        public void onLogout(AccountInfo account) {
            Logger.debug(TAG, "enter call back onRemoveAccount: " + account.getAppName() + ": accounts: " + AccountHelper.getAccountCount(account.getAppName()));
            String pkg = account.getAppName();

            if (1 == account.getRank()) {
                if (AccountHelper.getAccountCount(pkg) == 0 && PackageHelper.isPackageInstalled(pkg)) {
                    if (AppGuideManager.getRemainingReminders(pkg) > 0 || AppGuideManager.isEnabled(pkg)) {
                        AppGuideManager.maybeShowGuide(pkg);
                    } else {
                        Logger.debug(TAG, "try to pop up monthly");
                        Long time = System.currentTimeMillis();
                        // The monthly prompt needs more than 2592000 s (30 days) since this
                        // package's last reminder and more than 86400000 ms (one day) since the
                        // shared share time; both times are then set to now.
                        if (((time - AppGuideManager.getLastRemindTime(pkg)) / 1000 > 2592000L)
                                && ((time - AppGuideManager.getShareTime()) > 86400000L)) {
                            Logger.debug(TAG, "pop up monthly");
                            AppGuideManager.setLastRemindTime(pkg, time);
                            AppGuideManager.setShareTime(time);
                            AppGuideManager.showStartupDialog(pkg);
                        }
                    }
                }
            }

            // With two or more accounts left, only a rank-2 logout cancels; with fewer, any logout
            // cancels, since the notification needs two accounts.
            if (AccountHelper.getAccountCount(pkg) >= 2) {
                if (2 == account.getRank()) {
                    cancelNotification(getNotifyId(account.getAppName()), account.getAppName());
                }
            } else {
                cancelNotification(getNotifyId(account.getAppName()), account.getAppName());
            }
        }
    }
}
