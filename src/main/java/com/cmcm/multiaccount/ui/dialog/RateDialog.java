/*
 * Singleton floating dialog that asks the user to rate the app, built on BaseDialog's show and
 * dismiss, which post to a Handler. Each show inflates the layout, wires a decline button, an
 * accept button and Back, and reports the display. Accept records that the rating was given and
 * opens the app's store page. openPlayStore tries the Play Store app first. It falls back to the
 * store's web page when that app is absent or its activity cannot be started.
 */
package com.cmcm.multiaccount.ui.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;

import mobi.multiaccount.app.R;

public class RateDialog extends BaseDialog {

    private static final String TAG = Logger.classTag(RateDialog.class);

    private static RateDialog instance = null;

    /**
     * Created lazily under the class lock with the application context and AppGuideManager's
     * Handler, so show and dismiss run on that Handler's thread.
     */
    public static synchronized RateDialog getInstance() {
        if (instance == null) {
            instance = new RateDialog(SystemUtils.getAppContext(), AppGuideManager.getHandler());
        }
        return instance;
    }

    private RateDialog(Context context, Handler handler) {
        super(context, handler);
    }

    @Override
    protected void createView() {
        view = LayoutInflater.from(context).inflate(R.layout.five_star_remind_layout, null);

        view.findViewById(R.id.common_dialog_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report below still runs at once, because dismiss only posts the removal to
                // the Handler.
                dismiss();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("action", "2");
                Statistics.report("multiapplock_rate", map);
            }
        });

        view.findViewById(R.id.common_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the store opens, so the flag is kept even if opening a store throws.
                AppPreferences.setFiveStarGiven(true);
                openPlayStore();
                dismiss();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("action", "3");
                Statistics.report("multiapplock_rate", map);
            }
        });

        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back delivers both a down and an up event, so dismiss is posted twice; the
                // second run finds showing false. Every key is consumed.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return true;
            }
        });

        // Reported from createView, so it is counted on every show that reaches view creation,
        // even one whose addView then throws.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "1");
        Statistics.report("multiapplock_rate", map);
    }

    @Override
    protected void destroyView() {
        view.setOnKeyListener(null);
        // findViewById still works here because view is nulled only after its listeners are
        // cleared.
        view.findViewById(R.id.common_dialog_left_button).setOnClickListener(null);
        view.findViewById(R.id.common_dialog_right_button).setOnClickListener(null);

        view = null;
    }

    @Override
    protected void onVisibilityChanged() {
        if (isShowing()) {
            Logger.debug(TAG, "is showing");
        } else {
            Logger.debug(TAG, "is dismissed");
        }
    }

    public void openPlayStore() {
        final String packageName = SystemUtils.getAppContext().getPackageName();
        // Null when the Play Store app is not installed or has no launch activity. In that case
        // the user is sent to the web page instead.
        Intent intent = SystemUtils.getAppContext().getPackageManager().getLaunchIntentForPackage("com.android.vending");
        if (intent != null) {
            try {
                // Reuses the launch intent but points it at the store's URL handler activity, with
                // a market URI for this app's own package.
                intent.setComponent(new ComponentName("com.android.vending",
                        "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                intent.setData(Uri.parse("market://details?id=" + packageName));
                intent.putExtra("cmsh_cmx_extra_instance", true);
                SystemUtils.getAppContext().startActivity(intent);
            } catch (Exception e) {
                // Any failure to start that activity, for example when it does not exist, falls
                // back to the web page.
                openWebStore(packageName);
            }
        } else {
            openWebStore(packageName);
        }
    }

    private void openWebStore(String packageName) {
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is required. Unlike
        // openPlayStore, there is no fallback here, so a failure propagates to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cmsh_cmx_extra_instance", true);
        SystemUtils.getAppContext().startActivity(intent);
    }
}
