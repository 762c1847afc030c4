/*
 * Handles a tap from the notification bar: reads which account icon was clicked and which app
 * package it concerns, acts on it, reports statistics and finishes. It works only when both the
 * intent and the AppGuideManager handler exist and the intent carries "app_name"; otherwise the
 * activity stays open showing its layout. Per-app shared preferences record whether "major" or
 * "minor" was launched last, so a login-day event is reported when the user switches from one to
 * the other.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.monitor.AccountInfo;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.util.HashMap;
import java.util.List;

import mobi.g86bfd.r04b033e.R;

public class AccountSwitchActivity extends Activity {
	private static final String TAG = Logger.classTag(AccountSwitchActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_switch2);
        Intent intent = getIntent();
        Handler handler = AppGuideManager.getHandler();
        if (intent != null && handler != null) {
        	// -2 is the default when the extra is missing; it matches no case, so only the
        	// notification statistics are reported before finishing.
        	int AccountIcon = intent.getIntExtra("ClickAccountIcon", -2);
        	String pkgInfo = intent.getStringExtra("app_name");
        	String account = intent.getStringExtra("account_name");
        	// This broadcast is sent in each handled case to collapse the notification shade
        	// before the target app or home screen opens.
        	Intent intentBroadcast = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        	Logger.debug(TAG, "click notification bar: " + AccountIcon + ", app: " + pkgInfo);
        	if (pkgInfo != null) {
        	    SharedPreferences prefs = SystemUtils.getAppContext().getSharedPreferences(pkgInfo, Context.MODE_MULTI_PROCESS);
        	    HashMap<String, String> loginInfo = new HashMap<String, String>();
        	    loginInfo.put("login_app_type", pkgInfo);
        	    loginInfo.put("login_switch_type", "2");
        	    HashMap<String, String> valuesNoti = new HashMap<String, String>();
                valuesNoti.put("app_name", pkgInfo);

        		// Message 2 is sent to the handler only in the two account-launch cases.
        		Message msg = handler.obtainMessage(2);
        	    switch (AccountIcon) {
        		case 0:
        			sendBroadcast(intentBroadcast);
                    AppPreferences.putBoolean("key_jump_from_cmx", true);
        			// false launches the primary account and case 1 passes true for the secondary
        			// one. Example: with last_account "minor", tapping icon 0 reports a login day
        			// and stores "major".
        			PackageHelper.launch(pkgInfo, account, false, 3);
        			handler.sendMessage(msg);
        			if (prefs.getString("last_account", "").equals("minor")) {
        				Statistics.reportEvent("multiapplock_account_login_day", loginInfo);
        			}
            		prefs.edit().putString("last_account", "major").commit();
            		valuesNoti.put("action", "2");
        			break;
        		case 1:
        			sendBroadcast(intentBroadcast);
                    AppPreferences.putBoolean("key_jump_from_cmx", true);
        			PackageHelper.launch(pkgInfo, account, true, 3);
        			handler.sendMessage(msg);
        			if (prefs.getString("last_account", "").equals("major")) {
        				Statistics.reportEvent("multiapplock_account_login_day", loginInfo);
        			}
        			prefs.edit().putString("last_account", "minor").commit();
        			valuesNoti.put("action", "3");
        			break;
        		case -1:
        		    sendBroadcast(intentBroadcast);

                    // Brings HomeActivity forward, clearing activities above an existing instance
                    // instead of stacking a new one.
                    Intent intentMain = new Intent(SystemUtils.getAppContext(), HomeActivity.class);
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity(intentMain);
                    valuesNoti.put("action", "4");
                    break;
        		}
        		valuesNoti.put("show_state", "" + getAccountState(pkgInfo));
                Statistics.reportEvent("multiapplock_notification_bar", valuesNoti);
        		finish();
        	}
        }
	}
	
	/**
	 * @return 1 - 最好的状态 2 - 可改善
	 */
	private int getAccountState(String pkg) {
        // Returns 1 only when the package has both a rank-1 and a rank-2 account, otherwise 2;
        // other ranks are ignored, and a later entry of the same rank replaces an earlier one.
        List<AccountInfo> list = AccountHelper.getAccountInfos(pkg);
        AccountInfo major = null;
        AccountInfo minor = null;
        for (AccountInfo accountInfo : list) {
            if (accountInfo.getRank() == 1) {
                major = accountInfo;
            } else if (accountInfo.getRank() == 2) {
                minor = accountInfo;
            }
        }
        if (major != null && minor != null) {
            return 1;
        } else {
            return 2;
        }
    }
	
}
