package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.PackageHelper;

import mobi.multiaccount.app.R;

/**
 * Asks before a clone (key_appclone_package_name) is removed, with the choice to clear its data
 * too. It always answers RESULT_OK with the package, key_remove_confirm (false when cancelled or
 * backed out of) and key_clear_data, so that the caller restores its screen either way.
 */
public class PluginRemoveActivity extends Activity {

    private String packageName;
    private CheckBox clearDataBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // Read before answer(false) below, which puts it into the default result.
        packageName = getIntent().getStringExtra("key_appclone_package_name");
        String label = PackageHelper.getAppLabel(this, packageName);
        ((TextView) findViewById(R.id.title)).setText(label);
        ((TextView) findViewById(R.id.content)).setText(getString(R.string.remove_clone_content, label));
        // Created before answer(false) runs, since answer reads whether it is checked.
        clearDataBox = new CheckBox(this);
        clearDataBox.setText(R.string.remove_clone_clear_data);
        LinearLayout custom = (LinearLayout) findViewById(R.id.custom_content_layout);
        custom.setVisibility(View.VISIBLE);
        custom.addView(clearDataBox);
        TextView removeButton = (TextView) findViewById(R.id.common_dialog_right_button);
        removeButton.setText(R.string.delete);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Overwrites the default result with confirm true and the box as it is at the
                // click.
                answer(true);
                finish();
            }
        });
        findViewById(R.id.common_dialog_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with the default result set in onCreate: confirm false.
                finish();
            }
        });
        // Back and Cancel leave this answer.
        answer(false);
    }

    private void answer(boolean confirm) {
        Intent result = new Intent();
        result.putExtra("key_appclone_package_name", packageName);
        result.putExtra("key_remove_confirm", confirm);
        // Read at each answer. The default answer always carries the box unchecked; Delete carries
        // its state at the click.
        result.putExtra("key_clear_data", clearDataBox.isChecked());
        setResult(RESULT_OK, result);
    }
}
