/*
 * Screen of private-space settings: a lock checkbox tied to AppPreferences, plus entries that open
 * the pattern and safety-question screens. The activity itself handles the clicks of all three
 * rows, and the checkbox writes each change straight to the preference.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cmcm.multiaccount.utils.AppPreferences;

import mobi.g86bfd.r04b033e.R;

/**
 * Settings of the private space, opened from SettingActivity once the pattern is given: whether
 * the private space is locked, and changing the pattern or the safety question.
 */
public class PrivateSettingActivity extends Activity implements View.OnClickListener {
    private CheckBox lockCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_setting);
        findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleTextView)).setText(R.string.menu_private_settings);
        View lockItem = findViewById(R.id.private_lock);
        lockCheck = (CheckBox) lockItem.findViewById(R.id.my_item_check_status);
        // The stored value is set before the listener is attached, so showing it does not write it
        // back.
        lockCheck.setChecked(AppPreferences.isLockScreen());
        lockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.setLockScreen(isChecked);
            }
        });
        // A tap anywhere on the lock row comes to onClick, which toggles the checkbox; the change
        // listener then saves the new value, so row and box stay in step.
        lockItem.setOnClickListener(this);
        findViewById(R.id.private_change_password).setOnClickListener(this);
        findViewById(R.id.private_change_question).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.private_lock:
                lockCheck.toggle();
                break;
            case R.id.private_change_password:
                // launch_mode puts the lock screen into setting a new pattern.
                Intent password = new Intent(this, AppLockPasswordActivity.class);
                password.putExtra("launch_mode", true);
                // The lock screen shows this text as its title.
                password.putExtra("extra_title", getString(R.string.al_changepassword));
                startActivity(password);
                break;
            case R.id.private_change_question:
                Intent question = new Intent(this, AppLockSafeQuestionActivity.class);
                // The question screen reads its title under "title", not "extra_title" as the lock
                // screen does.
                question.putExtra("title", getString(R.string.al_change_security_question));
                startActivity(question);
                break;
            // No other view has this activity as its click listener.
            default:
                break;
        }
    }
}
