/*
 * Shows the packages named in the intent's string list extra, sorted by label, under a header that
 * shows how many there are. Each name is resolved through PackageManager into a PackageItem, the
 * list is sorted once, and the adapter then reads the same packageItems list. Tapping a row opens
 * PluginInstallActivity for that package and closes this screen. From onCreate to onDestroy a
 * broadcast receiver is registered; when the "plugin_installed without_cancel" action arrives for
 * a listed package, it removes that row and refreshes the count.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import mobi.multiaccount.app.R;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PackageListActivity extends Activity {
    public static final String TAG = Logger.classTag(PackageListActivity.class);

    private ListView listMoreApps;
    private RelativeLayout headerLayout;
    private TextView txtMoreApps;
    private PackageAdapter adapter;

    private ArrayList<PackageItem> packageItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);

        // The extra may be missing; a null list leaves packageItems empty, so the header shows 0
        // and the adapter has no rows.
        ArrayList<String> appsList = (ArrayList<String>)getIntent().getSerializableExtra("key_more_app_list");
        packageItems = new ArrayList<>();
        if (null != appsList) {
            for (String pkgName : appsList) {
                try {
                    // A name that is not installed throws NameNotFoundException and is skipped, so
                    // the list can be shorter than the extra.
                    PackageInfo info = getPackageManager().getPackageInfo(pkgName, 0);
                    if (null != info) {
                        PackageItem item = new PackageItem(this, info);
                        packageItems.add(item);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sorting happens before the adapter is attached, so adapter positions and click positions
        // both refer to this sorted order.
        Collections.sort(packageItems, labelComparator);

        listMoreApps = (ListView) findViewById(R.id.list_more_apps);
        headerLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.header_package_list, listMoreApps, false);
        txtMoreApps = (TextView) headerLayout.findViewById(R.id.txt_more_apps);
        txtMoreApps.setText(String.format(getString(R.string.more_apps), packageItems.size()));
        listMoreApps.addHeaderView(headerLayout);

        adapter = new PackageAdapter();
        listMoreApps.setAdapter(adapter);

        listMoreApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count the header rows, so a tap on the header is ignored.
                // With one header, a tap at position 3 maps to packageItems index 2.
                if (position >= listMoreApps.getHeaderViewsCount()) {
                    position = position - listMoreApps.getHeaderViewsCount();
                    PackageItem item = packageItems.get(position);
                    Intent install = new Intent(PackageListActivity.this, PluginInstallActivity.class);
                    install.putExtra("key_appclone_package_name", item.mPkgName);
                    PackageListActivity.this.startActivity(install);
                    // Clears the package's deleted flag before this screen closes, so the package
                    // is no longer marked deleted once its install screen has opened.
                    if (AppPreferences.isDeleted(item.mPkgName)) {
                        AppPreferences.setDeleted(item.mPkgName, false);
                    }
                    PackageListActivity.this.finish();
                }
            }
        });

        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageListActivity.this.finish();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        filter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        filter.addAction("plugin_installed without_cancel");
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (null != packageReceiver) {
            unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "package action = " + action);
            Uri data = intent.getData();
            String pkgName = data.getHost();
            Logger.debug(TAG, "package name = " + pkgName);

            // This action is the only one that changes the list; the other registered actions are
            // only logged.
            if (action.equals("plugin_installed without_cancel")) {
                PackageItem itemToDelete = null;
                // The loop does not stop at a match, so the last matching item is the one removed.
                // With duplicates, only one row goes per broadcast.
                for (PackageItem item : packageItems) {
                    if (item.mPkgName.equals(pkgName)) {
                        itemToDelete = item;
                    }
                }

                if (null != itemToDelete) {
                    packageItems.remove(itemToDelete);
                    adapter.notifyDataSetChanged();
                    txtMoreApps.setText(String.format(getString(R.string.more_apps), packageItems.size()));
                }
            }
        }
    };

    /**
     * Reads packageItems directly, so getCount and getItem follow the receiver's removals once
     * notifyDataSetChanged is called. The item id is just the position.
     */
    public class PackageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return null == packageItems ? 0 : packageItems.size();
        }

        @Override
        public Object getItem(int position) {
            return packageItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This position is relative to the data, not counting the header; ListView offsets it
            // for the header view.
            PackageItem item = packageItems.get(position);
            if (null == convertView) {
                convertView = LayoutInflater.from(PackageListActivity.this).inflate(R.layout.item_list_app, parent, false);
            }
            ImageView appIcon = (ImageView) ViewFinder.findCachedView(convertView, R.id.img_app_icon);
            TextView appName = (TextView) ViewFinder.findCachedView(convertView, R.id.txt_app_name);

            appName.setText(item.mLabel);
            // The icon is looked up by package name on every bind, including when a row view is
            // recycled.
            appIcon.setBackground(PackageHelper.getAppIcon(item.mPkgName));

            return convertView;
        }
    }

    /**
     * Builds a sort key: each character in the range U+4E00–U+9FA5 is replaced by its first
     * pinyin4j reading in lowercase without tone, with ü written as v. Other characters are copied
     * unchanged, so "A中" becomes "Azhong". If the format is rejected, the text built up to that
     * point is returned.
     */
    public static String toPinyin(String chineseString) {
        char[] chars = chineseString.toCharArray();
        String pinyin = "";
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        try {
            for (int i = 0; i < chars.length; i++) {
                String str = Character.toString(chars[i]);
                if (str.matches("[\\u4E00-\\u9FA5]+")) {
                    // Characters with several readings always use index 0, so the sort uses one
                    // fixed reading for each character.
                    String[] combinations = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
                    pinyin += combinations[0];
                } else {
                    pinyin += Character.toString(chars[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        return pinyin;
    }

    /**
     * Returns true at the first character in U+4E00–U+9FA5. An empty string returns false.
     */
    public static boolean containsChinese(String chineseString) {
        boolean isChinese = false;
        char[] chars = chineseString.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            String str = Character.toString(chars[i]);
            if (str.matches("[\\u4E00-\\u9FA5]+")) {
                isChinese = true;
                break;
            }
        }
        return isChinese;
    }



    /**
     * Declared as a raw Comparator, so compare takes Object and casts. Any non-PackageItem element
     * would throw ClassCastException.
     */
    private Comparator<PackageItem> labelComparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            return compareLabels((PackageItem) o1, (PackageItem) o2);
        }

        // Labels with no Chinese characters sort before labels that contain any, so "Mail" comes
        // before "邮件". Two non-Chinese labels compare case-insensitively; two labels with Chinese
        // compare by their pinyin keys.
        public int compareLabels(PackageItem itemA, PackageItem itemB) {
            String labelA = itemA.mLabel.toString();
            String labelB = itemB.mLabel.toString();
            boolean aIsChinese = containsChinese(labelA);
            boolean bIsChinese = containsChinese(labelB);

            if (aIsChinese && !bIsChinese) {
                return 1;
            }
            if (!aIsChinese && bIsChinese) {
                return -1;
            }
            if (!aIsChinese && !bIsChinese) {
                return labelA.compareToIgnoreCase(labelB);
            }

            // Mixed labels keep their non-Chinese characters in the key, so "A中" (key "Azhong")
            // sorts by those letters first, ignoring case.
            return toPinyin(labelA).compareToIgnoreCase(toPinyin(labelB));
        }
    };

}
