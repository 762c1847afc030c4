/*
 * Singleton floating dialog that shows one of four guide prompts. The prompt is chosen by the
 * integer type in the show arguments, which also carry an app's package name. createView inflates
 * a shared layout and wires both buttons, whose actions depend on type. applyArguments fills in
 * the title, text and icon and reports the display, and destroyView drops the views on dismiss.
 * The type 4 accept button stores the package, opens the notification listener settings and starts
 * a background PermissionChecker. Once the permission is granted, that checker launches the stored
 * package through handlePendingGuide. Because one instance is reused, type and suggestApp carry
 * over from one show to the next.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;

import mobi.multiaccount.app.R;

public class GuideDialog extends BaseDialog {
    private static final String TAG = Logger.classTag(GuideDialog.class);
    /**
     * Created lazily under the class lock in getInstance and never cleared, so every caller shares
     * one dialog and its fields.
     */
    private static GuideDialog instance = null;

    private TextView titleView = null;
    private TextView contentView = null;
    private TextView leftButton = null;
    private TextView rightButton = null;

    private ImageView appIconView = null;

    private PermissionChecker permissionChecker = null;

    /**
     * Package name taken from the show arguments. It is read by both button handlers and by the
     * type 4 permission flow.
     */
    private String suggestApp = null;
    /**
     * Selects the variant. Type 1 suggests cloning suggestApp, types 2 and 3 lead to usage access
     * settings, and type 4 leads to notification listener settings. It stays 0 until arguments
     * first carry a type.
     */
    private int type = 0;

    private GuideDialog(Context context, Handler handler) {
        super(context, handler);
    }

    /**
     * Built with the application context and AppGuideManager's Handler, so all show and dismiss
     * work for this dialog runs on that Handler's thread.
     */
    public static synchronized GuideDialog getInstance() {
        if (instance == null) {
            instance = new GuideDialog(SystemUtils.getAppContext(), AppGuideManager.getHandler());
        }
        return instance;
    }

    @Override
    protected void createView() {
        // Inflated anew on every show, because destroyView drops the previous view and its
        // children.
        view = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);

        titleView = (TextView) view.findViewById(R.id.common_dialog_title);
        contentView = (TextView) view.findViewById(R.id.common_dialog_content);
        leftButton = (TextView) view.findViewById(R.id.common_dialog_left_button);
        rightButton = (TextView) view.findViewById(R.id.common_dialog_right_button);

        appIconView = (ImageView) view.findViewById(R.id.app_icon_on_dialog);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline button: type 1 reports action 2, types 2 and 3 turn quick switch off,
                // and type 4 reports action 3. Any other type just dismisses.
                if (type == 1) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "2");
                    map.put("suggest_app", suggestApp);
                    Statistics.report("multiapplock_clone_suggest", map);
                } else if (type == 2) {
                    AppPreferences.setQuickSwitchEnabled(false);
                } else if (type == 3) {
                    AppPreferences.setQuickSwitchEnabled(false);
                } else if (type == 4) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "3");
                    Statistics.report("multiapplock_pop_info", map);
                }
                dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 1, the package is announced by a local broadcast, handed to
                // SecondaryAccountService as a monitor target and passed to PluginInstallActivity.
                // The accept is then reported as action 3.
                if (type == 1) {
                    Intent intent = new Intent("broadcast_app_enabled");
                    intent.putExtra("key_appclone_package_name", suggestApp);
                    LocalBroadcastManager.getInstance(CMApplication.getAppContext()).sendBroadcast(intent);

                    Intent serverIntent = new Intent(context, SecondaryAccountService.class);
                    serverIntent.putExtra("add_app_monitor_target", suggestApp);
                    context.startService(serverIntent);

                    Intent intent2 = new Intent(context, PluginInstallActivity.class);
                    intent2.putExtra("key_appclone_package_name", suggestApp);
                    // Needed because context is the application context, and starting an activity
                    // from a non-Activity context requires a new task.
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent2);

                    Logger.debug(TAG, "dialog: guide user to use MultiAccount for " + suggestApp);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "3");
                    map.put("suggest_app", suggestApp);
                    Statistics.report("multiapplock_clone_suggest", map);
                } else if (type == 2) {
                    AppGuideManager.showUsageAccessSettings(context);
                    // Type 2 also saves the package under the quick switch key. Type 3 opens the
                    // same settings without saving anything.
                    AppPreferences.putString("key_app_guide_quick_switch", suggestApp);
                } else if (type == 3) {
                    AppGuideManager.showUsageAccessSettings(context);
                } else if (type == 4) {
                    // Saved before the settings open and the checker starts, because
                    // handlePendingGuide reads this key once the permission is granted.
                    AppPreferences.putString("key_app_guide_noti_listener_access", suggestApp);
                    AppGuideManager.showNotificationListenerSettings(context);

                    // Each accept creates and starts a new checker thread, and this field keeps
                    // only the latest one.
                    permissionChecker = new PermissionChecker();
                    permissionChecker.start();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "2");
                    Statistics.report("multiapplock_pop_info", map);
                }
                dismiss();
            }
        });

        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back delivers both a down and an up event, so dismiss is posted twice; the
                // second run finds showing false and does nothing. Returning true consumes every
                // key, not only Back.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return true;
            }
        });
    }

    @Override
    protected void destroyView() {
        // Listeners are cleared before the references are dropped. Otherwise the detached views
        // would keep the anonymous listeners, which hold a reference to this dialog.
        view.setOnKeyListener(null);
        leftButton.setOnClickListener(null);
        rightButton.setOnClickListener(null);

        titleView = null;
        contentView = null;
        leftButton = null;
        rightButton = null;
        appIconView = null;

        view = null;
    }

    @Override
    protected void applyArguments(Bundle arguments) {
        // With null arguments nothing is filled in. type and suggestApp then keep the values from
        // the previous show, since the instance is shared.
        if (arguments != null) {
            // A missing key yields 0, which matches no variant. In that case the texts stay at the
            // layout defaults and the buttons only dismiss.
            type = arguments.getInt("key_dialog_type");
            //Bundle传递的包名固定是这个key值
            suggestApp = arguments.getString("call_in_app");

            Logger.debug(TAG, "call in app name: " + suggestApp + ", label: " +
                    AppGuideManager.getAppLabel(suggestApp));


            // This runs on the Handler's thread inside show, before addView. A type 4 dialog
            // therefore appears about 1.5 s after show is called, and that thread is blocked in
            // the meantime.
            if (type == 4) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A null package leaves the layout's default texts and icon. An empty package still
            // fills the texts, and then takes the info icon below.
            if (suggestApp != null) {
                if (type == 1) {
                    String applabel = SystemUtils.getAppLabel(suggestApp);
                    String title = context.getResources().getString(R.string.common_dialog_text_title);
                    // Both the title and the content resource are format strings that take the app
                    // label as their argument.
                    title = String.format(title, applabel);
                    String content = context.getResources().getString(R.string.common_dialog_text_content);
                    content = String.format(content, applabel);

                    titleView.setText(title);
                    contentView.setText(content);


                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action", "1");
                    map.put("suggest_app", suggestApp);
                    Statistics.report("multiapplock_clone_suggest", map);
                } else if (type == 2) {
                    String title = context.getResources().getString(R.string.alarm_dialog_switch_text_title);
                    String content = context.getResources().getString(R.string.alarm_dialog_switch_text_content);


                    titleView.setText(title);
                    contentView.setText(content);
                    // Types 2 and 3 share the content text and the recordSwitchSetting call, and
                    // differ only in the title resource.
                    AppPreferences.recordSwitchSetting();
                } else if (type == 3) {
                    String title = context.getResources().getString(R.string.alarm_dialog_enable_permission_text_title);
                    String content = context.getResources().getString(R.string.alarm_dialog_switch_text_content);

                    titleView.setText(title);
                    contentView.setText(content);
                    AppPreferences.recordSwitchSetting();
                } else if (type == 4) {
                    String app_label = SystemUtils.getAppLabel(suggestApp);
                    String content = context.getResources().getString(R.string.alarm_dialog_notification_listene_text_content);
                    content = String.format(content, app_label);
                    contentView.setText(content);

                    String title = context.getResources().getString(
                            R.string.alarm_dialog_enable_notification_listener_permission_text_title);
                    String rightText = context.getResources().getString(R.string.alarm_dialog_right_button);
                    String leftText = context.getResources().getString(R.string.alarm_dialog_letf_button);
                    titleView.setText(title);
                    // Only type 4 relabels the buttons. Because the view is reinflated on each
                    // show, these labels do not carry over to a later dialog of another type.
                    leftButton.setText(leftText);
                    rightButton.setText(rightText);

                    AppPreferences.recordNotificationListenerRemind();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("source", "1");
                    map.put("action", "1");
                    Statistics.report("multiapplock_pop_info", map);
                }

                if (TextUtils.isEmpty(suggestApp)) {
                    appIconView.setImageResource(R.drawable.info);
                } else {
                    // The icon bitmap is sized to 70 dp, converted to pixels for the current
                    // display.
                    appIconView.setImageBitmap(PackageHelper.getAppIconBitmap(suggestApp,
                            DisplayUtils.dpToPx(CMApplication.getAppContext(), 70.0F)));
                }

            }
        }
    }

    @Override
    protected void onVisibilityChanged() {
        if (isShowing()) {
            Logger.debug(TAG, "is showing");
        } else {
            Logger.debug(TAG, "is dismissed");
        }
    }

    // returns the last account of the package whose rank is 2, or null
    private static AccountInfo findActiveAccount(String packageName) {
        AccountInfo target = null;
        for (AccountInfo info : AccountHelper.getAccountInfos(packageName)) {
            if (info.getRank() == 2) {
                target = info;
            }
        }

        return target;
    }

    /**
     * Launches the package saved by the type 4 accept button, passing the name of its rank-2
     * account, or null when there is none. It then empties the key so a later call does nothing.
     * An empty stored value, which is also the default, means nothing is pending.
     */
    private static void handlePendingGuide() {
        String pending = AppPreferences.getString("key_app_guide_noti_listener_access", "");
        if (!pending.equals("")) {
            AccountInfo target = findActiveAccount(pending);
            PackageHelper.launch(pending, target == null ? null : target.getName(), true, 1);
            AppPreferences.putString("key_app_guide_noti_listener_access", "");
        }
    }

    /**
     * Polls once a second on its own thread until the notification listener is enabled, the thread
     * is interrupted, or 30 checks have failed.
     */
    private static class PermissionChecker extends Thread {
        private boolean granted = false;

        @Override
        public void run() {
            try {
                int count = 0; // gives up after about 30 seconds
                while (count < 30) {
                    granted = SystemUtils.isNotificationListenerEnabled();
                    // interrupted() also clears the interrupt flag. An interrupt during the sleep
                    // instead ends the loop through the catch below.
                    if (interrupted()) {
                        return;
                    }

                    if (granted) {
                        // The launch runs on this worker thread; only the toast is posted to the
                        // main looper, since a toast needs a Looper thread.
                        handlePendingGuide();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SystemUtils.showPermissionToast(2);
                            }
                        });
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("permission_type", "1");
                        map.put("source", "1");
                        Statistics.report("multiapplock_permission_info", map);
                        return;
                    }
                    // Worked example: a grant made 5 s after start is seen on about the sixth
                    // check. With no grant, the check at count 29 is the last one.
                    Thread.sleep(1000);
                    count++;
                }
            } catch (InterruptedException e) {
                // interrupted: stop checking
            }
        }
    }

}
