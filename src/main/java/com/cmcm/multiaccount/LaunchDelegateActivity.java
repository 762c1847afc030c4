/*
 * Reads a package name from the launching intent. If that package is installed and enabled, it
 * launches it through PackageHelper with the rank-2 account when one exists; otherwise it shows a
 * toast. Either way it reports the outcome to statistics and finishes at once.
 */
package com.cmcm.multiaccount;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;

import java.util.HashMap;
import java.util.List;

import mobi.g86bfd.r04b033e.R;

public class LaunchDelegateActivity extends Activity {

    public static final String TAG = Logger
            .classTag(LaunchDelegateActivity.class);
    private String packageName;
    private boolean installed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        packageName = getIntent().getStringExtra(
                "key_appclone_package_name");

        installed = PackageHelper.isPackageInstalled(packageName);

        // Reported state: 1 means launched, 2 means installed but not enabled, 3 means not
        // installed.
        byte type = 1;
        if (installed && AppPreferences.isAppEnabled(packageName)) {
            List<AccountInfo> accounts = AccountHelper
                    .getAccountInfos(packageName);
            Logger.debug(TAG, "get " + accounts.size() + " accounts in "
                    + packageName);
            AccountInfo targetInfo = null;
            // If several accounts have rank 2, the last one in the list wins. With none, null is
            // passed as the account name.
            for (AccountInfo info : accounts) {
                if (info.getRank() == 2) {
                    targetInfo = info;
                }
            }
            AppPreferences.putBoolean("key_jump_from_cmx", true);
            PackageHelper.launch(packageName,
                    targetInfo != null ? targetInfo.getName() : null, true, 2);
            // Runs at most once per package, and only while its notification bar is enabled. The
            // activated flag is set before the RefreshApp broadcast is sent.
            if (!AppPreferences.isSecondAccountActivated(packageName)
                    && AppPreferences.isNotifyBarEnabled(packageName)) {
                AppPreferences.setSecondAccountActivated(packageName, true);
                Intent i = new Intent(
                        "com.secondaccount.intent.action.RefreshApp");
                i.putExtra("key_appclone_package_name", packageName);
                sendBroadcast(i);
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.app_shortcut_cannot_work, Toast.LENGTH_LONG)
                    .show();
            type = (byte) (installed ? 2 : 3);
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("state", "" + type);
        data.put("app_name", packageName);
        Statistics.report("multiapplock_shortcut_click", data);

        // Reached on every path, so the activity finishes whether or not the launch happened.
        finish();
    }

}
