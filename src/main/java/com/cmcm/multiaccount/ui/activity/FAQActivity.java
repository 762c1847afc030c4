/*
 * Shows the FAQ screen and whether notification listener access is granted. Each onResume checks
 * the access again. When it is granted, the screen shows a check mark and plain text; otherwise it
 * shows an underlined link that opens the system notification listener settings and starts a
 * background thread that polls for the grant. onResume also interrupts and drops any running poll
 * thread, so coming back to the screen ends the poll. When the poll sees the grant, it brings this
 * activity to the front, shows a toast on the main thread and reports a statistics event.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;

import mobi.g86bfd.r04b033e.R;

public class FAQActivity extends Activity {
    private TextView accessText;
    private ImageView enabledView;
    private PermissionPollThread permissionThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        View navigator = (RelativeLayout) findViewById(R.id.navi_bar);
        View navigator_back = navigator.findViewById(R.id.titleBackView);
        navigator_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();

            }

        });

        TextView titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText(R.string.title_FAQ);
        accessText = (TextView) findViewById(R.id.access_text);
        enabledView = (ImageView) findViewById(R.id.enabled_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean enabled = SystemUtils.isNotificationListenerEnabled();

        if (enabled) {
            enabledView.setVisibility(View.VISIBLE);
            // Paint.setFlags replaces the whole flag set, so this drops any underline left from
            // the link state.
            accessText.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            accessText.setTextColor(SystemUtils.getAppContext().getResources().getColor(R.color.faq_content_color));
            accessText.setClickable(false);
            accessText.setText(R.string.text_Q1_content_1_enabled);
        } else {
            enabledView.setVisibility(View.INVISIBLE);
            // Replaces the paint flags with underline alone, so the text looks like a link.
            accessText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            accessText.setTextColor(SystemUtils.getAppContext().getResources().getColor(R.color.link_color));
            accessText.setText(R.string.text_Q1_content_1);

            accessText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context mContext = SystemUtils.getAppContext();
                    AppGuideManager.showNotificationListenerSettings(mContext);
                    // Polling starts as the settings screen opens, because that screen returns no
                    // result here.
                    permissionThread = new PermissionPollThread();
                    permissionThread.start();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("action_type", "2");
                    map.put("action", "2");
                    Statistics.reportEvent("multiapplock_faq_info", map);
                }
            });
        }

        // Any poll still running is stopped, including one that has just brought the activity
        // back.
        if (permissionThread != null) {
            permissionThread.interrupt();
            permissionThread = null;
        }
        // action_type is 1 when access is granted and 2 when it is not; onResume sends action 1
        // and the link tap sends action 2.
        byte actionType = (byte) (enabled ? 1 : 2);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action_type", "" + actionType);
        map.put("action", "1");
        Statistics.reportEvent("multiapplock_faq_info", map);
    }

    private class PermissionPollThread extends Thread {
        private boolean permissionGranted = false;

        @Override
        public void run() {
            try {
                int count = 0;
                int sleepTime = 1 * 1000;
                int timeOutSeconds = 30;
                // With a 1000 ms sleep and a 30 s timeout this gives 30 checks, so the poll gives
                // up after about 30 seconds.
                int times = timeOutSeconds * 1000 / sleepTime;
                while (count < times) {
                    permissionGranted = SystemUtils.isNotificationListenerEnabled();
                    // interrupted() clears the flag and ends the thread here; an interrupt during
                    // sleep ends it through the catch instead.
                    if (interrupted()) {
                        return;
                    }
                    if (permissionGranted) {
                        Intent intent = new Intent(FAQActivity.this, FAQActivity.class);
                        // CLEAR_TOP removes activities above an existing FAQ instance in the task
                        // and returns it to the front, where onResume checks access again.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The toast is posted to the main looper because this code runs on the
                        // poll thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SystemUtils.showPermissionToast(2);
                            }
                        });
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("permission_type", "1");
                        map.put("source", "2");
                        Statistics.reportEvent("multiapplock_permission_info", map);
                        return;
                    }
                    ++count;
                    Thread.sleep(sleepTime);
                }

            } catch (InterruptedException e) {

            }
        }

    }
}
