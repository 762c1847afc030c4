/*
 * Keeps the app's settings in one SharedPreferences file named "pref_settings", opened on first
 * use by initPrefs. Every named accessor goes through the typed putX/getX helpers; the setters'
 * helpers are synchronized and write with commit, so the value is on disk when the call returns.
 * Per-app settings build their key by joining the package name (and sometimes an account or
 * process name) directly to a suffix. setAppEnabled also writes a separate per-package file,
 * updates AppGuideManager's reminder state and reports a statistics event. The two list methods
 * filter the sandbox's cloned packages by the per-app enabled flag and by AppManager's private
 * status.
 */
package com.cmcm.multiaccount.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPreferences {
    public static final String TAG = Logger.classTag(AppPreferences.class);
    /**
     * Loaded lazily by initPrefs, which every accessor calls first.
     */
    private static SharedPreferences prefs;

    /**
     * Lets callers tell a stored value apart from a missing one, since every getter below returns
     * its default when the key is absent.
     */
    public static boolean hasKey(String strKey) {
        initPrefs();
        return prefs.contains(strKey);
    }

    public static void setRecommendNum(int num) {
        putInt("key_recommend_num", num);
    }

    public static int getRecommendNum() {
        // Returns 9 until setRecommendNum has stored a value.
        return getInt("key_recommend_num", 9);
    }

    public static void setAssociate(String pkgName, boolean assoicate) {
        // Key is the package name plus "_associate"; isAssociate defaults to true, so a package
        // that was never set counts as associated.
        putBoolean(pkgName + "_associate", assoicate);
    }

    public static boolean isAssociate(String pkgName) {
        return getBoolean(pkgName + "_associate", true);
    }

    public static void setDeleted(String pkgName, boolean deleted) {
        putBoolean(pkgName + "_deleted", deleted);
    }

    public static boolean isDeleted(String pkgName) {
        return getBoolean(pkgName + "_deleted", false);
    }

    public static void setBlacklisted(String pkgName, boolean blacklisted) {
        putBoolean(pkgName + "_blacklist", blacklisted);
    }

    public static boolean isBlacklisted(String pkgName) {
        return getBoolean(pkgName + "_blacklist", false);
    }

    public static void setUtmSource(long utmSource) {
        putLong("key_utm_source", utmSource);
    }

    public static long getUtmSource() {
        return getLong("key_utm_source", 0);
    }

    public static long getAvatarFetchTime() {
        return getLong("key_avatar_fetch_time", 0);
    }

    public static void setAvatarFetchTime(long time) {
        putLong("key_avatar_fetch_time", time);
    }

    public static long getFeedbackCheckedTime() {
        return getLong("key_feedback_checked_time", 0);
    }

    public static void setFeedbackCheckedTime(long time) {
        putLong("key_feedback_checked_time", time);
    }

    public static boolean isFeedbackEnabled() {
        return getBoolean("key_feedback_enabled", false);
    }

    public static void setFeedbackEnabled(boolean enable) {
        putBoolean("key_feedback_enabled", enable);
    }

    /**
     * Order matters: the main-file flag is written first, then the per-package file, then the
     * reminder state, and last the statistics event.
     */
    public static void setAppEnabled(String pkgName, boolean enable) {
        putBoolean(pkgName + "_enabled", enable);

        // A second preferences file named after the package itself, opened with MODE_MULTI_PROCESS
        // and separate from "pref_settings".
        final SharedPreferences pref = CMApplication.getAppContext()
                .getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS);
        if (enable) {
            AppGuideManager.setEnabledAtLeastOnce(pkgName, true);
            // Enabling writes enabled=1 and clears disabled; disabling writes only disabled=1 and
            // leaves "enabled" as it was, so an app that was once on reads enabled=1, disabled=1
            // after being turned off.
            pref.edit().putInt("enabled", 1).putInt("disabled", 0).commit();
        } else {
            pref.edit().putInt("disabled", 1).commit();
        }

        // The enable branch above has already set enabled-at-least-once, so this runs only on a
        // disable of an app that was enabled before. It sets the remind count to the length of
        // REMIND_INTERVAL_DAYS and stamps the current time.
        if (!enable && AppGuideManager.isEnabledAtLeastOnce(pkgName)) {
            AppGuideManager.setRemindCount(pkgName, AppGuideManager.REMIND_INTERVAL_DAYS.length);
            AppGuideManager.setLastRemindTime(pkgName, System.currentTimeMillis());
        }

        // Reported as "0.0.0" when the package is not found on the device.
        String versionName = "0.0.0";
        final PackageManager pkgMgr = CMApplication.getAppContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = pkgMgr.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("pref_settings", "getPackageInfo " + pkgName + " failed!");
        }
        if (info != null) {
            versionName = info.versionName;
        }

        Map<String, String> statMap = new HashMap<>();
        statMap.put("support_app", pkgName);
        statMap.put("app_ver", versionName);
        // "1" is reported for enable and "2" for disable.
        statMap.put("action_type", enable ? "1" : "2");
        Statistics.reportEvent("multiapplock_switch", statMap);
    }

    /**
     * Stamps the current time and steps the mode counter up to a cap of 4: stored 0 becomes 1, and
     * stored 3 becomes 4. After that the counter stays at 4.
     */
    public static void recordSwitchSetting() {
        putLong("key_switch_setting_time", System.currentTimeMillis());
        int mode = getInt("key_switch_setting_mode", 0);
        if (mode < 4) {
            putInt("key_switch_setting_mode", ++mode);
        }
    }

    public static boolean isQuickSwitchEnabled() {
        return getBoolean("key_quick_switch_enabled", false);
    }

    public static void setQuickSwitchEnabled(boolean enable) {
        putBoolean("key_quick_switch_enabled", enable);
    }

    public static boolean isAppEnabled(String pkgName) {
        // Defaults to false, so a package that was never switched on counts as disabled.
        return AppPreferences.getBoolean(pkgName + "_enabled", false);
    }

    /**
     * Never returns null. A null package list or a RemoteException from the sandbox yields an
     * empty list. Otherwise the list keeps each cloned package whose enabled flag is set and that
     * AppManager does not treat as private.
     */
    public static List<String> getClonedEnabledApps() {
        List<String> apps = new ArrayList<>();
        try {
            List<PackageInfo> infos = SandboxPackageManager.getInstance().getClonedPackages(0);
            if (infos == null) {
                return apps;
            } else {
                for (PackageInfo info : infos) {
                    Logger.debug(TAG, "app in cloned list: " + info.packageName);
                    if (isAppEnabled(info.packageName) && !AppManager.getInstance().isPrivateApp
                            (info.packageName)) {
                        Logger.debug(TAG, "app also enabled: " + info.packageName);
                        apps.add(info.packageName);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return apps;
    }

    /**
     * Same walk as getClonedEnabledApps with the private test reversed, so for one package list
     * the two results never share a package.
     */
    public static List<String> getEnabledPrivateApps() {
        List<String> apps = new ArrayList<>();
        try {
            List<PackageInfo> infos = SandboxPackageManager.getInstance().getClonedPackages(0);
            if (infos == null) {
                return apps;
            } else {
                for (PackageInfo info : infos) {
                    Logger.debug(TAG, "app in cloned list: " + info.packageName);
                    if (isAppEnabled(info.packageName) && AppManager.getInstance().isPrivateApp
                            (info.packageName)) {
                        Logger.debug(TAG, "private app also enabled: " + info.packageName);
                        apps.add(info.packageName);
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return apps;
    }

    public static void setNickname(String pkgName, String accountName, String nick) {
        // The key joins the package and account with no separator; for example, "a.b" and "c" give
        // "a.bc_nickname".
        AppPreferences.putString(pkgName + accountName + "_nickname", nick);
    }

    public static String getNickname(String pkgName, String accountName) {
        // Returns an empty string when no nickname was stored for the pair.
        return AppPreferences.getString(pkgName + accountName + "_nickname", "");
    }

    public static void setAvatarUrl(String pkgName, String accountName, String url) {
        AppPreferences.putString(pkgName + accountName + "_avatarurl", url);
    }

    public static String getAvatarUrl(String pkgName, String accountName) {
        return AppPreferences.getString(pkgName + accountName + "_avatarurl", "");
    }

    /**
     * Runs at the start of every accessor. The check is not synchronized, and the getters call it
     * outside the class lock that the put methods hold.
     */
    private static void initPrefs() {
        if (prefs == null) {
            prefs = CMApplication.getAppContext().getSharedPreferences("pref_settings",
                    Context.MODE_PRIVATE);
        }
    }

    public static void setLauncherApp(String packageName) {
        AppPreferences.putString("key_system_launcher_app", packageName);
    }

    public static String getLauncherApp() {
        return AppPreferences.getString("key_system_launcher_app", "");
    }

    public static void setShowBadge(String pkgName, boolean enable) {
        AppPreferences.putBoolean("key_show_badge_" + pkgName, enable);
    }

    public static boolean isShowBadge(String pkgName) {
        return AppPreferences.getBoolean("key_show_badge_" + pkgName, false);
    }

    /**
     * Synchronized on the AppPreferences class together with the other put methods. commit writes
     * synchronously, so the caller blocks until the write finishes; its boolean result is ignored.
     */
    synchronized public static void putString(String key, String value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(String key, String defValue) {
        initPrefs();
        return prefs.getString(key, defValue);
    }

    synchronized public static void putLong(String key, long value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static long getLong(String key, long defValue) {
        initPrefs();
        return prefs.getLong(key, defValue);
    }

    synchronized public static void putInt(String key, int value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static int getInt(String key, int defValue) {
        initPrefs();
        return prefs.getInt(key, defValue);
    }

    synchronized public static void putBoolean(String key, boolean value) {
        initPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        initPrefs();
        return prefs.getBoolean(key, defValue);
    }

    // Second account preferences, they are per application
    public static boolean isSecondAccountActivated(String pkgName) {
        // The suffix follows the package name with no separator, e.g. "com.x" gives
        // "com.xkey_second_account_activated".
        return AppPreferences.getBoolean(pkgName + "key_second_account_activated", false);
    }

    public static void setSecondAccountActivated(String pkgName, boolean activated) {
        AppPreferences.putBoolean(pkgName + "key_second_account_activated", activated);
    }

    /**
     * True until the app's cell is first tapped on the home grid.
     */
    public static boolean isFirstLaunchPending(String pkgName) {
        // Defaults to true, so a package with no stored value is still pending.
        return AppPreferences.getBoolean(pkgName + "key_first_launch_pending", true);
    }

    public static void setFirstLaunchPending(String pkgName, boolean pending) {
        AppPreferences.putBoolean(pkgName + "key_first_launch_pending", pending);
    }

    /**
     * True until the private app is first opened from the private space.
     */
    public static boolean isNewApp(String pkgName) {
        return AppPreferences.getBoolean(pkgName + "key_new_app", true);
    }

    public static void setNewApp(String pkgName, boolean isNew) {
        AppPreferences.putBoolean(pkgName + "key_new_app", isNew);
    }

    public static boolean isNotifyBarEnabled(String pkgName) {
        // Per-app notification bar defaults to on. isAllAppsNotifyBarEnabled keeps its own global
        // key, and neither method reads the other's key.
        return AppPreferences.getBoolean(pkgName + "key_enable_notify_bar", true);
    }

    public static void setNotifyBarEnabled(String pkgName, boolean enable) {
        AppPreferences.putBoolean(pkgName + "key_enable_notify_bar", enable);
    }

    public static boolean isAllAppsNotifyBarEnabled() {
        return AppPreferences.getBoolean("all_apps_key_enable_notify_bar", true);
    }

    public static void setAllAppsNotifyBarEnabled(boolean enable) {
        AppPreferences.putBoolean("all_apps_key_enable_notify_bar", enable);
    }

    public static boolean isFloatWinEnabled(String pkgName) {
        return AppPreferences.getBoolean(pkgName + "key_enable_float_win", false);
    }

    public static void setFloatWinEnabled(String pkgName, boolean enable) {
        AppPreferences.putBoolean(pkgName + "key_enable_float_win", enable);
    }

    public static void setFloatWinManualDisabled(String pkgName, boolean disable) {
        // Stored under its own key, separate from the one setFloatWinEnabled writes.
        AppPreferences.putBoolean(pkgName + "key_disable_float_win_manual_onece", disable);
    }

    public static void setAccountInfoAccessible(String pkg, Boolean isInfoAccessible) {
        // The Boolean argument is unboxed when passed to putBoolean.
        putBoolean(pkg + "_account_info_accessible", isInfoAccessible);
    }

    public static Boolean isAccountInfoAccessible(String pkg) {
        return getBoolean(pkg + "_account_info_accessible", false);
    }

    /**
     * Returns true while the locked flag is set. Otherwise it returns true only within 500 ms of
     * the last setScreenLocked call. For example, setScreenLocked(false) at t=1000 followed by a
     * query at t=1300 gives 300 < 500, so true; a query at t=1600 gives false. If nothing was ever
     * stored, the time is 0, so the gap is huge and the result is false.
     */
    public static Boolean isScreenUnlockedRecently() {
        Long lastUnlockTime = AppPreferences.getLong("screen_unlock_time_point", 0);
        Boolean isStillLocked = AppPreferences.getBoolean("key_screen_is_locked", false);

        return isStillLocked ? true : (System.currentTimeMillis() - lastUnlockTime < 500);
    }

    public static void setScreenLocked(boolean locked) {
        // The time is stamped on every call, whether the screen is locking or unlocking;
        // isScreenUnlockedRecently reads it only when the flag is false.
        AppPreferences.putLong("screen_unlock_time_point", System.currentTimeMillis());
        AppPreferences.putBoolean("key_screen_is_locked", locked);
    }

    public static int getMinorAccountUseCount() {
        return AppPreferences.getInt("key_count_use_minor_account", 0);
    }

    public static void setMinorAccountUseCount(int num) {
        // Callers pass the stored count plus one. When the stored count is MAX_VALUE-1, the new
        // value is MAX_VALUE and the write is skipped, so the stored count never reaches MAX_VALUE
        // and never wraps to a negative number.
        if (num < Integer.MAX_VALUE) {
            AppPreferences.putInt("key_count_use_minor_account", num);
            Logger.debug(TAG, "enter second account : " + num);
        }
    }

    /**
     * True when the app was first installed within the last 72 hours (259,200,000 ms) or any crash
     * time has been recorded in CrashRecord. updateTime is only logged.
     */
    public static boolean isNewInstall() {
        PackageManager pm = SystemUtils.getAppContext().getPackageManager();
        long recentCrashTime = CrashRecord.getRecentCrashTime();
        long installTime = 0;
        long updateTime = 0;
        try {
            installTime = pm.getPackageInfo(SystemUtils.getAppContext().getPackageName(), 0)
                    .firstInstallTime;
            updateTime = pm.getPackageInfo(SystemUtils.getAppContext().getPackageName(), 0)
                    .lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(TAG, "install time: " + installTime +
                ", update time: " + updateTime + ", crash time: " + recentCrashTime);
        return System.currentTimeMillis() - installTime <= 72 * 60 * 60 * 1000 || recentCrashTime != 0;
    }

    public static boolean isFiveStarGiven() {
        return getBoolean("key_already_give_five_star", false);
    }

    public static void setFiveStarGiven(boolean given) {
        putBoolean("key_already_give_five_star", given);
    }

    public static int getFiveStarRemindCount() {
        return getInt("key_pop_up_five_star_remind", 0);
    }

    public static void setFiveStarRemindCount(int count) {
        putInt("key_pop_up_five_star_remind", count);
    }

    public static boolean isMinorAccountEntered() {
        return getBoolean("key_user_enter_minor_account", false);
    }

    public static void setMinorAccountEntered(boolean entered) {
        putBoolean("key_user_enter_minor_account", entered);
    }

    public static int getHomePageIconCount() {
        return getInt("key_home_page_icon_num", 0);
    }

    public static void setHomePageIconCount(int count) {
        putInt("key_home_page_icon_num", count);
    }

    public static boolean isLauncherShortcutAdded() {
        return getBoolean("key_launcher_shortcut_status", false);
    }

    public static void setLauncherShortcutAdded(boolean added) {
        putBoolean("key_launcher_shortcut_status", added);
    }

    public static String getAppVersionName() {
        return getString("key_app_version_name", "");
    }

    public static void setAppVersionName(String versionName) {
        putString("key_app_version_name", versionName);
    }

    /**
     * Shortcut-needed flag, keyed by package, that defaults to false. setInstallAppShortcut writes
     * a separate key for the install result.
     */
    public static boolean isNeedInstallAppShortcut(String pkgName) {
        return getBoolean(pkgName + "key_need_install_app_shortcut", false);
    }

    public static void setNeedInstallAppShortcut(String pkgName, boolean needInstall) {
        putBoolean(pkgName + "key_need_install_app_shortcut", needInstall);
    }

   public static void setInstallAppShortcut(String pkgName, boolean installResult) {
        putBoolean(pkgName + "key_install_app_shortcut", installResult);
    }

    public static boolean isCloneFeatureEnabled() {
        return getBoolean("key_clone_feature_enabled", false);
    }

    public static void setCloneFeatureEnabled(boolean enabled) {
        putBoolean("key_clone_feature_enabled", enabled);
    }

    public static boolean isMinorAccountUsed() {
        return getBoolean("key_minor_account_used", false);
    }

    public static void setMinorAccountUsed(boolean used) {
        putBoolean("key_minor_account_used", used);
    }

    public static boolean isToastNeeded() {
        return getBoolean("key_need_show_toast", false);
    }

    public static void setToastNeeded(boolean needed) {
        putBoolean("key_need_show_toast", needed);
    }

    /**
     * The mode comes from recordNotificationListenerRemind, and each step widens the gap required
     * since the last reminder. Example: at mode 2 with the last reminder 2 days ago, 172,800,000
     * is not greater than 259,200,000, so the reminder is not shown.
     */
    public static boolean shouldRemindNotificationListener() {
        final long nowTime = System.currentTimeMillis();
        final long lastShowTime = getLong("key_remind_user_to_enable_notification_listener_permission_time", 0);
        final int mode = getInt("key_remind_user_to_enable_notification_listener_permission_mode", 0);

        boolean shouldShow = false;

        switch (mode) {
            case 0:
                // always show for the first time.
                shouldShow = true;
                break;
            case 1:
                // 1 day
                shouldShow = nowTime - lastShowTime > 86400000;
                break;
            case 2:
                // 3 days
                shouldShow = nowTime - lastShowTime > 86400000 * 3;
                break;
            case 3:
                // 5 days
                shouldShow = nowTime - lastShowTime > 86400000 * 5;
                break;
            default:
                // show only 4 times.
                shouldShow = false;
                break;
        }
        return shouldShow;
    }

    /**
     * Must be called after each shown reminder. Without it the mode stays 0 and
     * shouldRemindNotificationListener returns true on every call. The mode climbs to 4 and stops.
     */
    public static void recordNotificationListenerRemind() {
        putLong("key_remind_user_to_enable_notification_listener_permission_time", System.currentTimeMillis());
        final int mode = getInt("key_remind_user_to_enable_notification_listener_permission_mode", 0);
        if (mode < 4) {
            putInt("key_remind_user_to_enable_notification_listener_permission_mode", mode + 1);
        }
    }

    // APP enter minor account count
    public static int getAppMinorAccountUseCount(String pkgName) {
        // Per-app counterpart of getMinorAccountUseCount; the package name is prefixed to the same
        // suffix that the global counter uses as its whole key.
        return AppPreferences.getInt(pkgName + "key_count_use_minor_account", 0);
    }

    public static void setAppMinorAccountUseCount(String pkgName, int num) {
        // The same MAX_VALUE guard as setMinorAccountUseCount keeps the per-app count from
        // wrapping.
        if (num < Integer.MAX_VALUE) {
            AppPreferences.putInt(pkgName + "key_count_use_minor_account", num);
            Logger.debug(TAG, "enter second account : " + num);
        }
    }

    public static int getAppProcLoadedTime(String pkgName, String procName) {
        // The key is the package, the process name and the suffix joined with no separators, and
        // the value defaults to 0.
        return AppPreferences.getInt(pkgName + procName + "key_app_proc_loaded_time", 0);
    }

    public static void setAppProcLoadedTime(String pkgName, String procName, int time) {
        AppPreferences.putInt(pkgName + procName + "key_app_proc_loaded_time", time);
    }

    public static void setFirstGuideTooltipShown(boolean shown) {
        putBoolean("key_first_guide_tooltip_status", shown);
    }

    public static boolean isFirstGuideTooltipShown() {
        return getBoolean("key_first_guide_tooltip_status", false);
    }

    public static void setFirstGuideTooltipDragged(boolean dragged) {
        putBoolean("key_first_guide_tooltip_drag_status", dragged);
    }

    public static boolean isFirstGuideTooltipDragged() {
        return getBoolean("key_first_guide_tooltip_drag_status", false);
    }

    public static void setCleanAllDataTimes(int times) {
        putInt("key_clean_all_data_times", times);
    }

    public static int getCleanAllDataTimes() {
        // Defaults to -1, so a count that was never set can be told apart from a stored 0.
        return getInt("key_clean_all_data_times", -1);
    }

    /*******************************************************************
     * begin AppClone preferences
     ********************************************************************/
    public static String getLockPattern() {
        // Returns an empty string when no pattern has been stored.
        return getString("appclone_lock_pattern", "");
    }

    public static void setLockPattern(String pattern) {
        putString("appclone_lock_pattern", pattern);
    }

    public static boolean isSafeQuestionSet() {
        return getBoolean("appclone_safe_question_set", false);
    }

    public static void setSafeQuestionSet(boolean set) {
        putBoolean("appclone_safe_question_set", set);
    }

    public static void setSafeQuestionTemp(boolean temp) {
        putBoolean("appclone_safe_question_temp", temp);
    }

    public static String getSafeQuestionId() {
        return getString("appclone_safe_question_id", "");
    }

    public static void setSafeQuestionId(String id) {
        putString("appclone_safe_question_id", id);
    }

    public static void setSafeQuestion(String question) {
        putString("appclone_safe_question", question);
    }

    public static String getSafeQuestion() {
        return getString("appclone_safe_question", "");
    }

    public static boolean isUsingBirthdayQuestion() {
        return getBoolean("appclone_is_using_bday_question", false);
    }

    public static void setUsingBirthdayQuestion(boolean b) {
        putBoolean("appclone_is_using_bday_question", b);
    }

    public static void setSafeQuestionAnswer(String answer) {
        putString("appclone_safe_question_answer", answer);
    }

    public static String getSafeQuestionAnswer() {
        return getString("appclone_safe_question_answer", "");
    }

    public static boolean isInvisiblePatternPath() {
        return getBoolean("appclone_invisible_pattern_path", false);
    }

    public static void setPrivateTutorialShown(boolean shown) {
        putBoolean("appclone_private_tutorial_status", shown);
    }

    public static boolean isPrivateTutorialShown() {
        return getBoolean("appclone_private_tutorial_status", false);
    }

    /**
     * Minutes after which a cloned browser that was left is closed, as SystemUtils.getIntervalMillis
     * reads them; -1 turns the closing off.
     */
    public static int getCloseBrowserOption() {
        // Returns 1 when nothing has been stored.
        return getInt("appclone_close_browser_option", 1);
    }

    public static void setPrivateSpaceVisible(boolean visible) {
        putBoolean("appclone_private_space_visible", visible);
    }

    public static void setResetPasswordPending(boolean pending) {
        putBoolean("appclone_reset_password_pending", pending);
    }

    public static void setLockScreen(boolean on) {
        putBoolean("appclone_is_lock_screen", on);
    }

    public static boolean isLockScreen() {
        // Defaults to true until setLockScreen stores a value.
        return getBoolean("appclone_is_lock_screen", true);
    }

    /*******************************************************************
     * end AppClone preferences
     ********************************************************************/
}
