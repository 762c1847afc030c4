/*
 * Shows the about screen with back navigation, rows for checking for upgrades, rating the app,
 * opening a community page and sending email, and a version label. onCreate attaches the rows to
 * the shared onClick, which dispatches on view id to private helpers. Each helper builds an intent
 * carrying the boolean extra "cmsh_cmx_extra_instance" and starts it. The email intent is built
 * once and kept in a field so sendEmail reuses it. clickCount is reset on resume and pause, so the
 * hidden toast needs ten taps within one visible session.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.SystemUtils;

import mobi.g86bfd.r04b033e.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	private Intent emailIntent;
	/**
	 * Counts taps on the version label since the last resume or pause; reaching 10 shows the
	 * channel toast and restarts the count.
	 */
	private int clickCount = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.titleTextView)).setText(R.string.title_about);

		((LinearLayout) findViewById(R.id.check_for_upgrade)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.rate_five_star)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.rate_group)).setOnClickListener(this);
		
		// setup the "send email" section
        final LinearLayout llSendEmail = (LinearLayout)findViewById(R.id.send_email);
        final View emailSplit = findViewById(R.id.split_under_email);
        // The mailto intent is resolved here, before any click, so the email row and its divider
        // are hidden when no installed app handles it; only when it resolves does the row get the
        // shared listener.
        emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setData(Uri.parse("mailto:" + getString(R.string.our_email_address)));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        emailIntent.putExtra("cmsh_cmx_extra_instance", true);
        if (emailIntent.resolveActivity(getPackageManager()) == null) {
            llSendEmail.setVisibility(View.GONE);
            emailSplit.setVisibility(View.GONE);
        } else {
            llSendEmail.setVisibility(View.VISIBLE);
            emailSplit.setVisibility(View.VISIBLE);
            llSendEmail.setOnClickListener(this);
        }
		
		// navi bar back button
		findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// get version number
        String version;
        PackageManager pm = getPackageManager();
        try {
            // The version is looked up for the application context's package; if the lookup fails,
            // the label shows the version prefix followed by a space and nothing else.
            PackageInfo pi = pm.getPackageInfo(SystemUtils.getAppContext().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        TextView appVersion = ((TextView)findViewById(R.id.app_version));
        appVersion.setText(getString(R.string.text_version) + " " + version);
        appVersion.setOnClickListener(this);
        
	}
	
	@Override
    public void onResume() {
        super.onResume();
        clickCount = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        clickCount = 0;
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.check_for_upgrade:
				checkForUpgrade();
				break;
			case R.id.rate_five_star:
				openAppStoreRating();
				break;
			case R.id.rate_group:
				openGooglePlusCommunity();
				break;
			case R.id.send_email:
				sendEmail();
				break;
			case R.id.titleBackView:
				finish();
				break;
			case R.id.app_version:
			    // Example: the tenth tap makes clickCount 10, shows the born channel in a toast
			    // and sets the count back to 0, so the next toast needs ten more taps.
			    clickCount++;
			    if (clickCount >= 10) {
			        Toast.makeText(AboutActivity.this, "Channel ID:" + SystemUtils.getBornChannel(), Toast.LENGTH_SHORT).show();
			        clickCount = 0;
			    }
			    break;
		}
		
	}
	
	private void sendEmail() {
	    startActivity(emailIntent);
	}
	
	public void openAppStoreRating() {
        final String appPackage = getPackageName();

        Intent storeIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
        Intent googlePlay = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage));
        googlePlay.putExtra("cmsh_cmx_extra_instance", true);
        if (storeIntent != null) {
            try {
                storeIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                storeIntent.putExtra("cmsh_cmx_extra_instance", true);
                storeIntent.setData(Uri.parse("market://details?id=" + appPackage));
                startActivity(storeIntent);
            } catch (Exception e) {
                startActivity(googlePlay);
            }
        } else {
            startActivity(googlePlay);
        }
    }

    // join google plus community
    public void openGooglePlusCommunity() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("https://plus.google.com/communities/100000000000000000000"));
            intent.putExtra("cmsh_cmx_extra_instance", true);
            // if package found,set package name
            if (isPackageInstalled("com.google.android.apps.plus", SystemUtils.getAppContext())) {
                intent.setPackage("com.google.android.apps.plus");
            }

            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // judge whether app installed
    public boolean isPackageInstalled(String packagename, Context context) {
        // Scans every package the manager reports, including ones flagged as uninstalled, and
        // returns true on the first exact name match; an exception during the scan yields false.
        PackageManager pm = context.getPackageManager();
        try {
            for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES)) {
                if (packagename.equals(p.applicationInfo.packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

	private void checkForUpgrade() {
		// Without a network only a toast is shown and nothing is started.
		if(!NetWorkConnectUtil.isNetworkAvailable(this)) {
			Toast.makeText(this, getResources().getText(R.string.upgrade_no_network), Toast.LENGTH_SHORT).show();
		}
		else {
			String packageName = getPackageName();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			intent.putExtra("cmsh_cmx_extra_instance", true);
			if (!SystemUtils.canHandleIntent(intent)) {
			    if (SystemUtils.isOutsideChannelRange()) {
                    intent.setData(Uri.parse("http://android.myapp.com/myapp/detail.htm?apkName=" + packageName));
                } else {
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                }
			}
			this.startActivity(intent);
		}

	}
}
