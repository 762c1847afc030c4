package com.cmcm.multiaccount.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.common.statistics.StatisticsCallback;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.SystemUtils;

/**
 * The statistics service that CMApplication starts: it starts the report agent with the app's
 * callback and schedules its periodic tables.
 */
public class InfocService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        Statistics.init(new StatisticsCallback() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public String getAppId() {
                return context.getPackageName();
            }
        });
        // Counts are stored before the weekly login table is scheduled, so its first report can
        // read them.
        refreshAccounts();
        Statistics.scheduleReport("multiapplock_func_active");
        Statistics.scheduleReport("multiapplock_app_active");
        Statistics.scheduleReport("multiapplock_account_login_week");
        Statistics.scheduleReport("multiapplock_notificationbar_active");
        // multiapplock_active, every 6 hours
        Statistics.reportNow();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores the number of accounts signed in to each enabled clone, under its package name in the
     * agent's config, where the weekly login table reads it.
     */
    public static void refreshAccounts() {
        // MODE_MULTI_PROCESS makes a process that already opened the file reread it rather than
        // keep a cached copy.
        SharedPreferences prefs = SystemUtils.getAppContext().getSharedPreferences("__cm_agent_config",
                Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String packageName : AppPreferences.getClonedEnabledApps()) {
            // Counts of clones that are no longer enabled are left as they were, not removed.
            editor.putInt(packageName, AccountHelper.getAccountCount(packageName));
        }
        // commit writes synchronously, so the counts are on disk when this returns.
        editor.commit();
    }
}
