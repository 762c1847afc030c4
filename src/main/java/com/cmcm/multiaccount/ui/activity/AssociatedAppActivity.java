/*
 * Shows a one-button dialog telling the user that the app tied to a clone was cloned as well. Both
 * apps are named by their labels, looked up from the package names in the key_origin_app and
 * key_associate_app extras.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.PackageHelper;

import mobi.multiaccount.app.R;

/**
 * Tells the user that the app that goes with a clone (key_associate_app, for key_origin_app) was
 * cloned too; OK closes it.
 */
public class AssociatedAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        String origin = PackageHelper.getAppLabel(this, getIntent().getStringExtra("key_origin_app"));
        String associate = PackageHelper.getAppLabel(this, getIntent().getStringExtra("key_associate_app"));
        ((TextView) findViewById(R.id.title)).setText(associate);
        ((TextView) findViewById(R.id.content)).setText(
                getString(R.string.associated_app_content, associate, origin));
        // INVISIBLE keeps the left button's space in the layout, so the right button stays where
        // the shared dialog layout places it.
        findViewById(R.id.common_dialog_left_button).setVisibility(View.INVISIBLE);
        // The only button closes the dialog and sets no result, so the caller gets nothing back.
        findViewById(R.id.common_dialog_right_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
