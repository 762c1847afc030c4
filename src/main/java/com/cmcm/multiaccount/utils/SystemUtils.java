/*
 * Collects device, package and permission helpers that share an application context and
 * PackageManager captured when the class loads; when no context exists then, packageManager stays
 * null and icon and label lookups return null. The install channel is resolved from the UTM
 * source, a saved preference or manifest meta-data, and the manifest value is then kept in
 * preferences. isSpecialDevice caches a model check that hasUsageStatsPermission uses to pick its
 * permission test. initLauncherPackages fills the launcher list that isLauncherPackage reads, so
 * it has to run first.
 */
package com.cmcm.multiaccount.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cmcm.multiaccount.application.CMApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mobi.g86bfd.r04b033e.R;

public class SystemUtils {
    private static final String tag = Logger.classTag(SystemUtils.class);
    static final Context appContext = CMApplication.getAppContext();
    static PackageManager packageManager;
    private static HashMap<String, String> knownAppPackages;
    /**
     * Launcher package names appended by initLauncherPackages and searched by isLauncherPackage;
     * starts empty.
     */
    static List<String> launcherPackages;
    /**
     * Cache for isSpecialDevice: 0 means not yet checked, 1 means the model is not listed, 2 means
     * it is listed.
     */
    private static int specialDeviceState;
    /**
     * Lower-cased Build.MODEL values that isModelListed matches exactly.
     */
    private static final HashSet<String> compatibleModels;
    /**
     * Single Toast reused by showPermissionToast for its type 1 message.
     */
    private static Toast toast;

    static {
        if (SystemUtils.appContext != null) {
            SystemUtils.packageManager = SystemUtils.appContext.getPackageManager();
        }
        else {
            Log.i(SystemUtils.tag, "Failed to fetch context for smart application");
            SystemUtils.packageManager = null;
        }
        SystemUtils.knownAppPackages = new HashMap<String, String>();
        SystemUtils.knownAppPackages.put("Facebook", "com.facebook.katana");
        SystemUtils.knownAppPackages.put("Twitter", "com.twitter.android");
        SystemUtils.launcherPackages = new ArrayList<String>();
        SystemUtils.specialDeviceState = 0;
        compatibleModels = new HashSet<String>(Arrays.asList("e2303", "e2306", "e2353", "e2312", "e2333", "e2363", "coolpad t2-00"));
    }

    public static int dpToPx(final Context context, final float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28 px.
        return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    public static Context getAppContext() {
        return CMApplication.getAppContext();
    }

    public static boolean isOutsideChannelRange() {
        final String bornChannel = getBornChannel();
        int intValue;
        try {
            intValue = Integer.parseInt(bornChannel);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            // A non-numeric channel falls back to 100000, the lower bound of the range, so it
            // never counts as outside.
            intValue = 100000;
        }
        // Inside means 100000 through 199999: "150000" returns false, while "99" or "200000"
        // returns true.
        return intValue < 100000 || intValue >= 200000;
    }

    public static String getBornChannel() {
        final long utmSource = AppPreferences.getUtmSource();
        // A nonzero UTM source takes priority and is not saved under key_born_channel.
        if (utmSource != 0L) {
            return String.valueOf(utmSource);
        }
        String string;
        // Without a saved channel, the manifest's "channel" meta-data is read and written back, so
        // later calls return the preference.
        if ((string = AppPreferences.getString("key_born_channel", null)) == null) {
            Object value = null;
            try {
                // GET_META_DATA asks for meta-data; without it metaData is null.
                final ApplicationInfo applicationInfo = SystemUtils.packageManager.getApplicationInfo(SystemUtils.appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    value = applicationInfo.metaData.get("channel");
                }
            }
            catch (PackageManager.NameNotFoundException ex) {
                // An unknown package and absent meta-data both end in an unchecked exception
                // rather than a default channel.
                throw new RuntimeException("failed to read meta data in manifest!", ex);
            }
            if (value == null) {
                throw new RuntimeException("missing CHANNEL_NUM in manifest!");
            }
            AppPreferences.putString("key_born_channel", string = value.toString());
        }
        return string;
    }

    public static Point getScreenSize() {
        // "window" is Context.WINDOW_SERVICE; getSize fills the Point with the default display's
        // width and height in pixels.
        final WindowManager windowManager = (WindowManager)getAppContext().getSystemService("window");
        final Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point;
    }

    public static int getScreenWidth() {
        return getScreenSize().x;
    }

    public static Drawable getAppIcon(final String packageName) {
        if (SystemUtils.packageManager == null) {
            Log.i(SystemUtils.tag, "Failed to fetch package manager");
            return null;
        }
        // Any failure, such as an unknown package, falls back to the system's default activity
        // icon.
        try {
            return SystemUtils.packageManager.getApplicationIcon(SystemUtils.packageManager.getApplicationInfo(packageName, 0));
        }
        catch (Exception ex) {
            return SystemUtils.packageManager.getDefaultActivityIcon();
        }
    }

    public static String getAppLabel(final String packageName) {
        if (SystemUtils.packageManager == null) {
            Log.i(SystemUtils.tag, "Failed to fetch package manager");
            return null;
        }
        String label = null;
        try {
            label = SystemUtils.packageManager.getApplicationInfo(packageName, 0).loadLabel(SystemUtils.packageManager).toString();
            return label;
        }
        catch (PackageManager.NameNotFoundException ex) {
            // For an unknown package the trace is printed and null is returned, since label was
            // never assigned.
            ex.printStackTrace();
            return label;
        }
    }

    public static void goHome() {
        // Launches the MAIN/HOME intent from the application context, which brings up the home
        // screen.
        final Intent intent = new Intent("android.intent.action.MAIN");
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory("android.intent.category.HOME");
        SystemUtils.appContext.startActivity(intent);
    }

    public static boolean isSpecialDevice() {
        // The model check runs only on the first call; later calls read the cached state.
        if (SystemUtils.specialDeviceState == 0) {
            SystemUtils.specialDeviceState = (isModelListed() ? 2 : 1);
            return 2 == SystemUtils.specialDeviceState;
        }
        return 2 == SystemUtils.specialDeviceState;
    }

    private static boolean isModelListed() {
        final String lowerCase = Build.MODEL.toLowerCase();
        Logger.debug(SystemUtils.tag, "phone model: " + lowerCase + ", sdk: " + Build.VERSION.SDK_INT);
        return SystemUtils.compatibleModels.contains(lowerCase);
    }

    public static boolean hasUsageStatsPermission() {
        boolean granted = true;
        // Below API 21 the method always reports true.
        if (Build.VERSION.SDK_INT >= 21) {
            // Listed models are judged by whether usage stats come back for the span since boot
            // (wall clock minus uptime); a null or empty result means not granted.
            if (isSpecialDevice()) {
                final long currentTimeMillis = System.currentTimeMillis();
                final List queryUsageStats = ((UsageStatsManager)SystemUtils.appContext.getSystemService("usagestats")).queryUsageStats(UsageStatsManager.INTERVAL_BEST, currentTimeMillis - SystemClock.uptimeMillis(), currentTimeMillis);
                if (queryUsageStats == null || queryUsageStats.isEmpty()) {
                    granted = false;
                }
            }
            else if (((AppOpsManager)SystemUtils.appContext.getSystemService("appops")).checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), SystemUtils.appContext.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
                // Reached when AppOpsManager reports any mode other than MODE_ALLOWED for the
                // get_usage_stats op of this UID and package.
                granted = false;
            }
        }
        Logger.debug(SystemUtils.tag, "query usage states permission granted result: " + granted);
        return granted;
    }

    public static boolean isNotificationListenerEnabled() {
        if (Build.VERSION.SDK_INT >= 18) {
            final String string = Settings.Secure.getString(SystemUtils.appContext.getContentResolver(), "enabled_notification_listeners");
            // The setting is one string of enabled listener components, so a plain substring match
            // on the package name decides; below API 18 the method reports true.
            return string != null && string.contains(SystemUtils.appContext.getPackageName());
        }
        return true;
    }

    public static void showUsageGuideToast() {
        // The guide is recorded as shown before it is displayed; each call builds a new long toast
        // at the bottom, at least as wide as the screen.
        AppPreferences.putBoolean("key_guide_to_usage_stat", true);
        final View inflate = LayoutInflater.from(SystemUtils.appContext).inflate(R.layout.bottom_toast, null);
        inflate.setMinimumWidth(getScreenWidth());
        final Toast toast = new Toast(SystemUtils.appContext);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(inflate);
        toast.show();
    }

    public static void showPermissionToast(final int type) {
        // The shared toast is created lazily and reused, so each type 1 call sets a fresh view on
        // the same instance.
        if (SystemUtils.toast == null) {
            SystemUtils.toast = new Toast(SystemUtils.appContext);
        }
        // Type 1 shows the permission guide layout offset 90 from the bottom; type 2 shows a short
        // success text; any other type shows nothing.
        if (type == 1) {
            final View inflate = LayoutInflater.from(SystemUtils.appContext).inflate(R.layout.toast_permission_guide, null);
            SystemUtils.toast.setGravity(Gravity.BOTTOM, 0, 90);
            SystemUtils.toast.setDuration(Toast.LENGTH_LONG);
            SystemUtils.toast.setView(inflate);
            SystemUtils.toast.show();
        }
        else if (type == 2) {
            Toast.makeText(getAppContext(), R.string.toast_open_permission_success, Toast.LENGTH_SHORT).show();
        }
    }

    public static List<String> getStoredPackages() {
        return AppPreferences.getClonedEnabledApps();
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {

        if (drawable == null) {
            return null;
        }
        // An OPAQUE drawable needs no alpha channel, so RGB_565 is used; anything else gets
        // ARGB_8888. A drawable with no intrinsic size (-1) makes createBitmap throw.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds match the bitmap size so the drawable fills it when drawn.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static String getForegroundPackage() {
        String topActivity = null;
        // Below API 21 the top activity of the first running task is used; later releases derive
        // the answer from usage statistics.
        if (Build.VERSION.SDK_INT < 21) {
            final ActivityManager activityManager = (ActivityManager)SystemUtils.appContext.getSystemService("activity");
            if (activityManager.getRunningTasks(1) != null) {
                final ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
                if (runningTaskInfo != null) {
                    topActivity = runningTaskInfo.topActivity.getPackageName();
                }
            }
        }
        else {
            // Queried from the epoch up to now.
            final List<UsageStats> queryUsageStats = ((UsageStatsManager)SystemUtils.appContext.getSystemService("usagestats")).queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0L, System.currentTimeMillis());
            // A null or empty stats list gives null.
            if (queryUsageStats == null || queryUsageStats.isEmpty()) {
                return null;
            }
            // keep the most recently used entry
            UsageStats usageStats = null;
            final Iterator<UsageStats> iterator = queryUsageStats.iterator();
            while (iterator.hasNext() ){
                UsageStats usageStats2 = iterator.next();
                if (usageStats != null) {
                    // On equal last-used times the earlier entry is kept, so the result is the
                    // first entry with the greatest getLastTimeUsed.
                    if (usageStats.getLastTimeUsed() >= usageStats2.getLastTimeUsed()) {
                        usageStats2 = usageStats;
                    }
                }
                usageStats = usageStats2 ;
            }
            topActivity = usageStats.getPackageName();
        }

        return topActivity;
    }

    public static void initLauncherPackages() {
        final Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.HOME");
        // Every activity answering MAIN/HOME counts as a launcher, and each one's package is
        // appended to launcherPackages.
        final List queryIntentActivities = SystemUtils.packageManager.queryIntentActivities(intent, 0);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            for (int i = 0; i < queryIntentActivities.size(); ++i) {
                final ResolveInfo resolveInfo = (ResolveInfo) queryIntentActivities.get(i);
                // The first system home app is stored only while no launcher is saved yet.
                if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0x0 && "".equals(AppPreferences.getLauncherApp())) {
                    AppPreferences.setLauncherApp(resolveInfo.activityInfo.packageName);
                }
                SystemUtils.launcherPackages.add(resolveInfo.activityInfo.packageName);
            }
        }
        // Two fixed packages are appended after the query; the list is never cleared, so a second
        // call appends every entry again.
        SystemUtils.launcherPackages.add("com.google.android.launcher");
        SystemUtils.launcherPackages.add("com.sec.knox.app.container");
    }

    public static boolean isLauncherPackage(final String packageName) {
        return SystemUtils.launcherPackages.contains(packageName);
    }

    public static boolean isSamsung() {
        return Build.MANUFACTURER.toLowerCase().equals("samsung");
    }

    public static boolean canHandleIntent(final Intent intent) {
        // True when at least one activity on the device resolves the intent.
        return getAppContext().getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static long getIntervalMillis(final int minutes) {
        // Only -1, 1, 3 and 10 are recognised: -1 passes through as -1, 3 gives 3 × 60000 = 180000
        // ms, and any other value gives 0.
        switch (minutes) {
            case -1: {
                return -1L;
            }
            case 1: {
                return 60000L;
            }
            case 3: {
                return 180000L;
            }
            case 10: {
                return 600000L;
            }
            default: {
                return 0L;
            }
        }
    }
}
