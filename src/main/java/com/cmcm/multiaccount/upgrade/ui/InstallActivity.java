/*
 * Untitled activity with an empty layout that turns one of two custom actions into an outside
 * launch and then finishes. The first action opens the installer for the APK path in the filepath
 * extra; the second opens the app's store listing, falling back to a web page when nothing handles
 * the market URI. Any other action just finishes.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;

public class InstallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundDrawable(null);
        setContentView(layout);
        Intent intent = getIntent();
        if (intent.getAction().equals("com.cmcm.multiaccount.showAImpl")) {
            final String filepath = intent.getStringExtra("filepath");
            Intent it = new Intent();
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setAction("android.intent.action.VIEW");
            // The extra is treated as a plain file path, not as a URI string.
            it.setDataAndType(Uri.fromFile(new File(filepath)),
                    "application/vnd.android.package-archive");
            try {
                InstallActivity.this.startActivity(it);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (intent.getAction().equals("com.cmcm.multiaccount.showBImpl")) {
            Intent checkIntent = new Intent(Intent.ACTION_VIEW);
            checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            checkIntent.setData(Uri.parse("market://details?id=com.cmcm.multiaccount"));
            // Which web page is used depends on SystemUtils.isOutsideChannelRange, the same switch
            // the upgrade dialog uses.
            if (!SystemUtils.canHandleIntent(checkIntent)) {
                if (SystemUtils.isOutsideChannelRange()) {
                    checkIntent.setData(Uri
                            .parse("http://android.myapp.com/myapp/detail.htm?apkName=com.cmcm.multiaccount"));
                } else {
                    checkIntent.setData(Uri
                            .parse("https://play.google.com/store/apps/details?id=com.cmcm.multiaccount"));
                }
            }
            try {
                InstallActivity.this.startActivity(checkIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs on every branch, including failed launches, so the activity does not remain on
        // screen.
        finish();

    }
}
