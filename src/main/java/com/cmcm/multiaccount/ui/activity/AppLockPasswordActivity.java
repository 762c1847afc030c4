/*
 * Hosts the pattern lock screen used to unlock the app lock or reset it. onCreate sets up the
 * title bar, and initLockScreen puts the view in reset mode when no pattern or no security
 * question is stored. onResume then applies intent extras, which can override that mode, the
 * background and the title, and refreshes the view. A successful unlock returns RESULT_OK and
 * finishes. The right title button leads to the security question screen, and back after arriving
 * from a lock window notifies AppGuideManager's handler with the cloned app's package.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.AppGuideManager;
import com.cmcm.multiaccount.ui.view.AppLockScreenView;
import com.cmcm.multiaccount.utils.AppPreferences;

import mobi.g86bfd.r04b033e.R;

public class AppLockPasswordActivity extends Activity implements View.OnClickListener{
    private AppLockScreenView lockScreenView;
    private TextView titleView;
    private TextView rightButton;
    /**
     * Set from "key_jump_from_window" in onResume; onBackPressed reads it together with
     * appClonePackageName.
     */
    private boolean jumpFromWindow = false;
    private String appClonePackageName = "";
    private String screenTitle = "";
    /**
     * Records that the intent asked for reset mode, so onPause can switch the view back out of it.
     */
    private boolean resetStatusOnLaunch = false;
    private boolean whiteBackground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_applock_password);
        RelativeLayout navigationBar = (RelativeLayout) findViewById(R.id.navi_bar);
        navigationBar.findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                
            }
        });
        titleView = (TextView)findViewById(R.id.titleTextView);
        titleView.setText(R.string.menu_title_name_default);
        initLockScreen();
    }
    

    private void updateTitle() {
        if(titleView != null) {
            if(!TextUtils.isEmpty(screenTitle)) {
                titleView.setText(screenTitle);
            }
        }
    }
    
    
    protected void initLockScreen(){
        rightButton = (TextView) findViewById(R.id.main_title_btn_right);
        rightButton.setOnClickListener(this);
        lockScreenView = (AppLockScreenView) findViewById(R.id.appLockScreenView);
        lockScreenView.setOnUnlockListener(unlockListener);
        lockScreenView.initialize();
        // Reset mode is forced until both a lock pattern and a safety question exist; only the
        // normal mode sets the white background here.
        if(TextUtils.isEmpty(AppPreferences.getLockPattern()) || !AppPreferences.isSafeQuestionSet()) {
            lockScreenView.setResetStatus(true);
        }
        else {
            lockScreenView.setIsWhiteBackground(true);
            lockScreenView.setResetStatus(false);   
        }
        lockScreenView.refresh();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Extras are read on every resume, after initLockScreen, so values found here override its
        // choices; an absent extra leaves the earlier field and view state unchanged.
        Intent intent = getIntent();
        if(intent != null) {
            if(intent.hasExtra("key_jump_from_window")) {
                jumpFromWindow = getIntent().getBooleanExtra("key_jump_from_window", false);
            }
            if(intent.hasExtra("key_appclone_package_name")) {
                appClonePackageName = getIntent().getStringExtra("key_appclone_package_name");
            }
            if(intent.hasExtra("extra_title")) {
                screenTitle = intent.getStringExtra("extra_title");
            }
            if(intent.hasExtra("launch_mode")) {
                resetStatusOnLaunch = intent.getBooleanExtra("launch_mode", false);
                lockScreenView.setResetStatus(resetStatusOnLaunch);
            }
            if(intent.hasExtra("password_background")){
                // Defaults to a white background when the extra cannot be read as a boolean.
                whiteBackground = intent.getBooleanExtra("password_background", true);
                lockScreenView.setIsWhiteBackground(whiteBackground);
            }
            lockScreenView.refresh();
        }
        updateTitle();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        lockScreenView.pause();
        // Leaves reset mode while paused; the next onResume reapplies it from the same launch
        // intent.
        if(resetStatusOnLaunch) {
            lockScreenView.setResetStatus(false);
        }
    }
    
    @Override
    public void onBackPressed() {
        if(jumpFromWindow) {
            Handler handler = AppGuideManager.getHandler();
            if(handler != null && !TextUtils.isEmpty(appClonePackageName)) {
                // Message 4 carries the cloned package name as obj; it is sent only when a handler
                // exists and a package name was supplied, and normal back handling follows either
                // way.
                Message msgBack = handler.obtainMessage(4);
                msgBack.obj = appClonePackageName;
                handler.sendMessage(msgBack);
            }
        }
        super.onBackPressed();
    }
    
    private AppLockScreenView.OnUnlockListener unlockListener = new AppLockScreenView.OnUnlockListener(){
        @Override
        public void onUnlock() {
            setResult(RESULT_OK);
            finish();
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.main_title_btn_right:
            // The finally block closes this screen even if starting the security question screen
            // throws, though the exception still propagates; that screen opens in password-reset
            // mode with the change-question title.
            try {
                Intent intent = new Intent(this,AppLockSafeQuestionActivity.class);
                intent.putExtra("title", getString(R.string.al_change_security_question));
                intent.putExtra("password_reset", true);
                startActivity(intent);
            } finally{
                finish();
            }
            break;
            default: break;
        }
        
    }
}
