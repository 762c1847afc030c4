/*
 * Lists the enabled cloned apps and lets the user switch, per app, either the floating-window
 * setting or the notification-bar setting, chosen by the key_startup_type extra ("float_win" or
 * "notify_bar"). isEnabled and setEnabled route every read and write to the AppPreferences flag
 * for that type; with any other type the switches read as off and a tap stores no flag. The
 * adapter draws each row's switch from isEnabled. A row tap flips it through setEnabled, which for
 * the notification bar also sends a refresh or clear broadcast for the package. When the activity
 * stops, it reports one statistics event per listed package with that package's final state.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;

import mobi.g86bfd.r04b033e.R;

public class AppSwitchSettingActivity extends Activity {
    /**
     * Read once in onCreate; only "float_win" and "notify_bar" select a stored setting.
     */
    private String startupType = null;
    private ListView listView = null;
    private List<String> packageList = null;
    private PackageAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_switch_setting);

        Intent intent = getIntent();
        startupType = intent.getStringExtra("key_startup_type");

        RelativeLayout mNaviBar = (RelativeLayout) findViewById(R.id.navi_bar);
        TextView titleView = (TextView) mNaviBar.findViewById(R.id.titleTextView);
        listView = (ListView) findViewById(R.id.list_view);
        // Fetched once, so the list does not change while the activity is open.
        packageList = AppPreferences.getClonedEnabledApps();
        adapter = new PackageAdapter();
        listView.setAdapter(adapter);

        if ("float_win".equals(startupType)) {
            titleView.setText(getString(R.string.float_win_setting_page));
        } else if ("notify_bar".equals(startupType)) {
            titleView.setText(getString(R.string.notify_bar_setting_page));
        }

        View navigator_back = mNaviBar.findViewById(R.id.titleBackView);
        navigator_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                // The package comes from the row's ViewHolder, which getView rebinds each time, so
                // the tap acts on the app shown in that row.
                ViewHolder holder = (ViewHolder) view.getTag();
                ImageView stateView = holder.stateView;
                String packagename = holder.packageName;
                // Flips the stored flag and updates the switch image in place instead of redrawing
                // the list.
                if (isEnabled(packagename)) {
                    stateView.setImageResource(R.drawable.switch_off);
                    setEnabled(packagename, false);
                } else {
                    stateView.setImageResource(R.drawable.switch_on);
                    setEnabled(packagename, true);
                }
                // On every tap in notification-bar mode, enabling or disabling, notbar=true is
                // written to a preferences file named after the package, opened in multi-process
                // mode.
                if ("notify_bar".equals(startupType)) {
                    Context mContext = SystemUtils.getAppContext();
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences(packagename, Context.MODE_MULTI_PROCESS);
                    sharedPreferences.edit().putBoolean("notbar", true).commit();
                }
            }

        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        String eventName = "";
        String listKey = "";
        if ("float_win".equals(startupType)) {
            eventName = "multiapplock_coverpage_set";
            listKey = "coverpage_app_list";
        } else if ("notify_bar".equals(startupType)) {
            eventName = "multiapplock_notifitionbar_set";
            listKey = "notificationbar_app_list";
        }

        // Sends one event per package, with status "1" for enabled and "2" for disabled, under the
        // event name and list key of the current type.
        for (String packageName : packageList) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(listKey, packageName);
            map.put("status", isEnabled(packageName) ? "1" : "2");
            Statistics.reportEvent(eventName, map);
        }
    }

    /**
     * Returns false for any startup type other than the two handled ones.
     */
    private boolean isEnabled(String packagename) {
        boolean value = false;
        if ("float_win".equals(startupType)) {
            value = AppPreferences.isFloatWinEnabled(packagename);
        } else if ("notify_bar".equals(startupType)) {
            value = AppPreferences.isNotifyBarEnabled(packagename);
        }
        return value;
    }

    private void setEnabled(String packagename, boolean enabled) {
        if ("float_win".equals(startupType)) {
            AppPreferences.setFloatWinEnabled(packagename, enabled);
            // Turning the floating window off also records a manual disable; turning it on leaves
            // that record unchanged.
            if (!enabled) {
                AppPreferences.setFloatWinManualDisabled(packagename, true);
            }
        } else if ("notify_bar".equals(startupType)) {
            AppPreferences.setNotifyBarEnabled(packagename, enabled);
            // Enabling sends the RefreshApp action and disabling sends ClearApp, each with the
            // package name as an extra.
            if (enabled) {
                Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                intent.putExtra("key_appclone_package_name", packagename);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent("com.secondaccount.intent.action.ClearApp");
                intent.putExtra("key_appclone_package_name", packagename);
                sendBroadcast(intent);
            }
        }
    }

    private class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as empty.
            return (packageList == null) ? 0 : packageList.size();
        }

        @Override
        public Object getItem(int position) {
            return packageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is supplied, and its child views are
            // cached in a ViewHolder tag.
            if (convertView == null) {
                Context mContext = SystemUtils.getAppContext();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                convertView = mInflater.inflate(R.layout.item_switch_setting, null);
                ViewHolder holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.app_name);
                holder.stateView = (ImageView) convertView.findViewById(R.id.enabled_state);
                convertView.setTag(holder);

            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            ImageView iconView = holder.iconView;
            TextView nameView = holder.nameView;
            ImageView stateView = holder.stateView;

            String packagename = (String) getItem(position);
            int iconDimension = (int) getResources().getDimension(R.dimen.switch_setting_app_icon_diameter_big);
            PackageManager packageManager = getPackageManager();
            String appName = null;
            Drawable bmp = null;

            try {
                // If the package lookup fails, the exception is printed and the row gets a null
                // label and icon.
                PackageInfo packageInfo = packageManager.getPackageInfo(packagename, 0);
                PackageInfo thisPackageInfo = packageManager.getPackageInfo(packagename, 0);
                appName = (String) thisPackageInfo.applicationInfo.loadLabel(packageManager);
                bmp = packageInfo.applicationInfo.loadIcon(packageManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            nameView.setText(appName);
            iconView.setImageDrawable(bmp);
            // The switch image is set from the stored flag on every bind, since a recycled row
            // still shows its previous image.
            if (AppSwitchSettingActivity.this.isEnabled(packagename)) {
                stateView.setImageResource(R.drawable.switch_on);
            } else {
                stateView.setImageResource(R.drawable.switch_off);
            }
            // Records the bound package so the click listener toggles the right app.
            holder.packageName = packagename;
            convertView.setTag(holder);
            return convertView;
        }

    }

    private class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public ImageView stateView;
        public String packageName;
    }
}
