/*
 * Settings screen with two master toggles for cloned apps: a floating-window quick switch and a
 * notification-bar switch, each stored in AppPreferences and shown as an image, an icon row and a
 * count. A toggle tap persists the new state through applyWinSwitch or applyNotifySwitch, which
 * rebuild the icon rows; updateEnableState then styles the section and a statistics event is
 * reported. On API 21 and above, enabling the window switch needs usage-stats access: without it
 * the system settings page opens, and an AppOps listener enables the switch once access is
 * granted. setupListeners runs from onCreate and onResume, so each return redraws from
 * preferences.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.ui.dialog.GuideDialog;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;

import mobi.g86bfd.r04b033e.R;

public class NewSwitchSettingActivity extends Activity {
    public static final String TAG = Logger.classTag(NewSwitchSettingActivity.class);
    /**
     * From the "key_jump_from_window" extra. When true, onBackPressed asks AppGuideManager's
     * handler to show the window again.
     */
    private boolean jumpFromWindow = false;
    /**
     * From the "key_appclone_package_name" extra and sent as the message object in onBackPressed;
     * it is null when the extra is absent.
     */
    private String windowAppName = "";
    private TextView floatingWinCountText;
    private TextView notifyBarCountText;
    private ImageView windowSwitchImage;
    private ImageView notifySwitchImage;
    private ImageView phoneWinImage;
    /**
     * Held as Object and cast to AppOpsManager.OnOpChangedListener only inside API 21 checks. It
     * is replaced on every setupListeners run and unregistered in onDestroy.
     */
    private Object opChangedListener;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_switch_setting);
        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        final TextView titleView = findViewById(R.id.titleTextView);
        titleView.setText(R.string.new_switch_setting);
        jumpFromWindow = getIntent().getBooleanExtra(
                "key_jump_from_window", false);
        windowAppName =
                getIntent().getStringExtra("key_appclone_package_name");
        Logger.debug(TAG, "mJumpFromWindow=" + jumpFromWindow);
        Logger.debug(TAG, "mWindowAppName=" + windowAppName);
        windowSwitchImage = findViewById(R.id.btn_win);
        notifySwitchImage = findViewById(R.id.btn_notify);
        floatingWinCountText = findViewById(R.id.cnt_enabled_floating_win);
        notifyBarCountText = findViewById(R.id.cnt_enabled_notify_bar);
        phoneWinImage = findViewById(R.id.img_phone_win);
        setupListeners();
    }

    /**
     * Binds the click handlers, re-registers the usage-stats watcher, and redraws both sections
     * from AppPreferences. Because onCreate and onResume both call it, it runs twice on first
     * launch; each run replaces the handlers and stops the earlier watcher first.
     */
    private void setupListeners() {
        LinearLayout winArea = findViewById(R.id.btn_win_click_area);
        LinearLayout notifyArea = findViewById(R.id.btn_notify_click_area);

        winArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // "key" names the control (1 window toggle, 2 notification toggle, 3 and 4 the
                // matching settings rows). "status" names the action (1 turn on, 2 turn off, 0
                // open a row).
                final HashMap<String, String> params = new HashMap<>();
                params.put("key", "1");
                // Turning off needs no permission, but turning on below goes through the
                // usage-access check on API 21+. Status "1" is reported even when the settings
                // page opens instead of the switch being enabled.
                if (AppPreferences.isQuickSwitchEnabled()) {
                    applyWinSwitch(false);
                    params.put("status", "2");
                } else {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (SystemUtils.hasUsageStatsPermission()) {
                            applyWinSwitch(true);
                        } else {
                            Logger.debug(TAG,
                                    "disable -> enable | above API 21 | usage access off : "
                                            + "guide user to enable permission");
                            // Opens the system usage-access page and marks
                            // "key_dialog_to_usage_stat" before leaving. The guide toast is posted
                            // 400 ms later on this thread's Handler, after the settings activity
                            // has been requested. If the settings activity is missing, this is
                            // logged and the switch stays off.
                            try {
                                final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                intent.putExtra("cmsh_cmx_extra_instance", true);
                                AppPreferences.putBoolean("key_dialog_to_usage_stat", true);
                                startActivity(intent);
                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SystemUtils.showUsageGuideToast();
                                    }
                                }, 400L);
                            } catch (ActivityNotFoundException e) {
                                Logger.debug(TAG, "not found usage access setting activity");
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        applyWinSwitch(true);
                    }
                    params.put("status", "1");
                }
                // Re-reads the stored flag, so the section looks disabled when the permission path
                // left the switch off.
                updateEnableState(R.id.layout_win_enable);
                Statistics.reportEvent("multiapplock_switch_set", params);
            }
        });

        // Opens AppSwitchSettingActivity in "float_win" mode; applyWinSwitch keeps this row
        // clickable only while the window switch is on.
        final RelativeLayout goToWinSetting = findViewById(R.id.goto_win_setting);
        goToWinSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type",
                        "float_win");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                final HashMap<String, String> params = new HashMap<>();
                params.put("key", "3");
                params.put("status", "0");
                Statistics.reportEvent("multiapplock_switch_set", params);
            }
        });

        if (Build.VERSION.SDK_INT >= 21) {
            final AppOpsManager appOps = (AppOpsManager) SystemUtils.getAppContext()
                    .getSystemService(Context.APP_OPS_SERVICE);
            // Stops the watcher from an earlier setupListeners run so only one listener stays
            // registered with AppOpsManager.
            if (opChangedListener != null) {
                appOps.stopWatchingMode((AppOpsManager.OnOpChangedListener) opChangedListener);
            }
            final String packageName = SystemUtils.getAppContext().getPackageName();
            opChangedListener = new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(final String op, final String pkg) {
                    Logger.debug(TAG, "op=" + op + " pkg=" + pkg);
                    if (packageName.equals(pkg)) {
                        if (SystemUtils.hasUsageStatsPermission()) {
                            AppPreferences.setQuickSwitchEnabled(true);
                            AppPreferences.putBoolean("key_jump_from_cmx", false);
                            if (AppPreferences.getBoolean("key_guide_to_usage_stat", false)) {
                                AppPreferences.putBoolean("key_guide_to_usage_stat", false);
                                final Intent intent = new Intent(NewSwitchSettingActivity.this, NewSwitchSettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }
            };
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, packageName,
                    (AppOpsManager.OnOpChangedListener) opChangedListener);
        }

        notifyArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("key", "2");
                // Off clears with the ClearAll broadcast and on refreshes with RefreshAll; each
                // broadcast is sent after applyNotifySwitch has stored the new flag.
                if (AppPreferences.isAllAppsNotifyBarEnabled()) {
                    applyNotifySwitch(false);
                    sendBroadcast(new Intent("com.secondaccount.intent.action.ClearAll"));
                    params.put("status", "2");
                } else {
                    applyNotifySwitch(true);
                    sendBroadcast(new Intent("com.secondaccount.intent.action.RefreshAll"));
                    params.put("status", "1");
                }
                updateEnableState(R.id.layout_notify_enable);
                Statistics.reportEvent("multiapplock_switch_set", params);
            }
        });

        // Same as the window settings row, in "notify_bar" mode.
        final RelativeLayout goToNotifySetting = findViewById(R.id.goto_notify_setting);
        goToNotifySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(NewSwitchSettingActivity.this, AppSwitchSettingActivity.class);
                intent.putExtra("key_startup_type",
                        "notify_bar");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                final HashMap<String, String> params = new HashMap<>();
                params.put("key", "4");
                params.put("status", "0");
                Statistics.reportEvent("multiapplock_switch_set", params);
            }
        });

        // Initial render: first the icon rows, then both switches from their stored flags (each
        // call rewrites the same flag and rebuilds the rows again), then both section styles.
        refreshEnabledAppLists();
        applyWinSwitch(AppPreferences.isQuickSwitchEnabled());
        applyNotifySwitch(AppPreferences.isAllAppsNotifyBarEnabled());
        updateEnableState(R.id.layout_win_enable);
        updateEnableState(R.id.layout_notify_enable);
    }

    /**
     * Rebuilds both icon rows from scratch over AppPreferences.getClonedEnabledApps(). An app's
     * icon bitmap is loaded only when it has the window or notification feature, and one bitmap
     * serves both rows. Each row caps its icons but counts every match, and the count text gets a
     * "..." prefix above three. Five window-enabled apps give three icons and "..." before the
     * formatted count 5; exactly three give three icons and no prefix.
     */
    private void refreshEnabledAppLists() {
        LinearLayout winListView = findViewById(R.id.list_enabled_floating_win);
        LinearLayout notifyListView = findViewById(R.id.list_enabled_notify_bar);
        // clean the views
        winListView.removeAllViews();
        notifyListView.removeAllViews();
        int winCount = 0;
        int notifyCount = 0;
        for (final String packageName : AppPreferences.getClonedEnabledApps()) {
            if (AppPreferences.isNotifyBarEnabled(packageName) || AppPreferences.isFloatWinEnabled(packageName)) {
                final Bitmap appIconBitmap = PackageHelper.getAppIconBitmap(packageName,
                        (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter));
                // One square LayoutParams sized to the icon diameter, with a 12 dp right margin,
                // is set on both of the app's icon views.
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter),
                        (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter));
                lp.leftMargin = 0;
                lp.rightMargin = SystemUtils.dpToPx(this, 12.0F);
                if (AppPreferences.isFloatWinEnabled(packageName)) {
                    // at most 3
                    if (winCount < 3) {
                        final ImageView winAppIcon = new ImageView(this);
                        winAppIcon.setImageBitmap(appIconBitmap);
                        winAppIcon.setLayoutParams(lp);
                        winListView.addView(winAppIcon);
                    }
                    winCount++;
                }
                if (AppPreferences.isNotifyBarEnabled(packageName)) {
                    // at most 3
                    if (notifyCount < 3) {
                        final ImageView notifyAppIcon = new ImageView(this);
                        notifyAppIcon.setImageBitmap(appIconBitmap);
                        notifyAppIcon.setLayoutParams(lp);
                        notifyListView.addView(notifyAppIcon);
                    }
                    notifyCount++;
                }
            }
        }

        final String strWinCount = String.format(getResources().getString(R.string.floating_win_enabled_apps),
                winCount);
        final String prefix = "...";
        final String strWinDisplay = winCount > 3 ? prefix + strWinCount : strWinCount;
        floatingWinCountText.setText(strWinDisplay);

        final String strNotifyCount = String.format(getResources().getString(R.string.notify_bar_enabled_apps),
                notifyCount);
        final String strNotifyDisplay = notifyCount > 3 ? prefix + strNotifyCount : strNotifyCount;
        notifyBarCountText.setText(strNotifyDisplay);
    }

    /**
     * The id picks the window or notification section and sets its phone preview to the switching
     * or the disabled picture, based on the stored flag. A disabled section gets the disabled
     * background, icons at 30% opacity and the count at 60%; an enabled one gets full opacity. Any
     * other id returns with no change.
     */
    private void updateEnableState(final int id) {
        LinearLayout appListIconContainer;
        final TextView appFunctionCount;
        boolean isFunctionEnabled = true;
        switch (id) {
            case R.id.layout_win_enable:
                appListIconContainer = findViewById(R.id.list_enabled_floating_win);
                final RelativeLayout goToSetting = findViewById(R.id.goto_win_setting);
                appFunctionCount = findViewById(R.id.cnt_enabled_floating_win);
                isFunctionEnabled = AppPreferences.isQuickSwitchEnabled();
                if (isFunctionEnabled) {
                    ImageView phoneWinImage = findViewById(R.id.img_phone_win);
                    phoneWinImage.setImageResource(R.drawable.phone_window_switching);
                } else {
                    ((ImageView) findViewById(R.id.img_phone_win)).setImageResource(R.drawable.phone_window_disable);
                }
                break;
            case R.id.layout_notify_enable:
                appListIconContainer = findViewById(R.id.list_enabled_notify_bar);
                final RelativeLayout gotoNotifySetting = findViewById(R.id.goto_notify_setting);
                appFunctionCount = findViewById(R.id.cnt_enabled_notify_bar);
                isFunctionEnabled = AppPreferences.isAllAppsNotifyBarEnabled();
                if(isFunctionEnabled) {
                    ((ImageView) findViewById(R.id.img_phone_notify)).setImageResource(R.drawable.phone_notification_switching);
                } else {
                    ((ImageView) findViewById(R.id.img_phone_notify)).setImageResource(R.drawable.phone_notification_disable);
                }
                break;
            default:
                return;
        }
        // disable switch
        if (!isFunctionEnabled) {
            findViewById(id).setBackground(
                    ResourcesCompat.getDrawable(this.getResources(), R.drawable.bg_quick_switch_disable, null));
            appListIconContainer.setAlpha(0.3f);
            appFunctionCount.setAlpha(0.6f);
        } else {
            findViewById(id).setBackground(
                    ResourcesCompat.getDrawable(this.getResources(), R.drawable.bg_quick_switch_enable, null));
            appListIconContainer.setAlpha(1f);
            appFunctionCount.setAlpha(1f);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 21) {
            if (!SystemUtils.hasUsageStatsPermission()) {
                if (AppPreferences.isQuickSwitchEnabled()) {
                    boolean hasFloatWinEnabledApp = false;
                    for (final String packageName : AppPreferences.getClonedEnabledApps()) {
                        if (AppPreferences.isFloatWinEnabled(packageName)) {
                            hasFloatWinEnabledApp = true;
                            break;
                        }
                    }
                    if (hasFloatWinEnabledApp) {
                        final Bundle bundle = new Bundle();
                        bundle.putInt("key_dialog_type",
                                3);
                        bundle.putString("call_in_app", "");
                        GuideDialog.getInstance().show(bundle);
                    }
                }
            }
        }

        setupListeners();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (opChangedListener != null) {
                final AppOpsManager appOps = (AppOpsManager) SystemUtils.getAppContext()
                        .getSystemService(Context.APP_OPS_SERVICE);
                appOps.stopWatchingMode((AppOpsManager.OnOpChangedListener) opChangedListener);
            }
        }
        super.onDestroy();
    }

    /**
     * Sets the switch image, persists the quick-switch flag, makes the window settings row
     * clickable only while on, then rebuilds the icon rows. During setup it is called with the
     * stored value, so the write leaves the flag unchanged.
     */
    private void applyWinSwitch(final boolean checked) {
        if (checked) {
            windowSwitchImage.setImageResource(R.drawable.switch_on);
            AppPreferences.setQuickSwitchEnabled(true);

            findViewById(R.id.goto_win_setting).setClickable(true);
        } else {
            windowSwitchImage.setImageResource(R.drawable.switch_off);
            AppPreferences.setQuickSwitchEnabled(false);

            findViewById(R.id.goto_win_setting).setClickable(false);
        }
        refreshEnabledAppLists();
    }

    /**
     * Same as applyWinSwitch, for the all-apps notification-bar flag and its settings row.
     */
    private void applyNotifySwitch(final boolean checked) {
        if (checked) {
            notifySwitchImage.setImageResource(R.drawable.switch_on);
            AppPreferences.setAllAppsNotifyBarEnabled(true);

            findViewById(R.id.goto_notify_setting).setClickable(true);
        } else {
            notifySwitchImage.setImageResource(R.drawable.switch_off);
            AppPreferences.setAllAppsNotifyBarEnabled(false);

            findViewById(R.id.goto_notify_setting).setClickable(false);
        }
        refreshEnabledAppLists();
    }

    @Override
    public void onBackPressed() {
        if (jumpFromWindow) {
            final Handler handler = AppGuideManager.getHandler();
            if (handler != null) {
                if (AppPreferences.isQuickSwitchEnabled()) {
                    final Message msg = handler.obtainMessage(1);
                    msg.obj = windowAppName;
                    Logger.debug(TAG, "show window: " + windowAppName);
                    handler.sendMessage(msg);
                }
            }
        }
        finish();
    }
}
