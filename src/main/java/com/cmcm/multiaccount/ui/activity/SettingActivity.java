/*
 * Shows the settings screen, whose three rows open the switch settings, the language picker and
 * the private settings, with the language row's subtitle naming the language in effect. The
 * private settings row runs a chain of activities started for result: when a pattern and a safety
 * question both exist, the password screen is shown only if screen lock is on; when either is
 * missing, password setup runs in launch mode, then the safety question screen. onActivityResult
 * moves each successful step on to the next until PrivateSettingActivity opens.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.ui.widget.CustomItemLayout;
import com.cmcm.multiaccount.utils.AppPreferences;

import java.util.Locale;

import mobi.g86bfd.r04b033e.R;

public class SettingActivity extends Activity implements View.OnClickListener {
    private TextView titleText;
    private CustomItemLayout switchSettingsLayout;
    private CustomItemLayout languageSettingsLayout;
    private CustomItemLayout privateSettingsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final RelativeLayout navibar = (RelativeLayout)findViewById(R.id.navi_bar);
        // back button
        View backButton = navibar.findViewById(R.id.titleBackView);
        // The title bar back arrow closes the screen without setting a result.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleText =(TextView)findViewById(R.id.titleTextView);
        titleText.setText(R.string.menu_Setting);
        switchSettingsLayout =(CustomItemLayout)findViewById(R.id.switch_settings);
        languageSettingsLayout =(CustomItemLayout)findViewById(R.id.language_settings);
        privateSettingsLayout =(CustomItemLayout)findViewById(R.id.private_settings);
        switchSettingsLayout.setOnClickListener(this);
        languageSettingsLayout.setOnClickListener(this);
        privateSettingsLayout.setOnClickListener(this);

        // The subtitle is computed only here, so it reflects the stored preferences as they were
        // when the activity was created.
        updateLanguageSubtitle();
    }

    /**
     * Picks the language to name: a stored choice wins over the stored current language, a known
     * code maps to its string, and any other value, including nothing stored, falls back to the
     * device locale.
     */
    private void updateLanguageSubtitle() {
        getResources().getConfiguration();
        String currentLang = "";
        String languageName = "";
        // Both keys live in the language_setting preference file, opened in multi-process mode so
        // that values written by another process are reloaded.
        SharedPreferences pref = getSharedPreferences(
                "language_setting",
                Context.MODE_MULTI_PROCESS);
        String chooseLanguage = pref.getString(
                "choose_language", "");
        // With no choose_language stored, the current_language value decides; otherwise the stored
        // choice, read again here, decides.
        if(chooseLanguage.equals("")){
            currentLang = pref.getString("current_language", "");
        } else {
            currentLang = pref.getString("choose_language", "");
        }
        switch (currentLang) {
            case "EN":
                languageName = getString(R.string.text_english);
                break;
            case "CN":
                languageName = getString(R.string.text_chinese_simplified);
                break;
            case "TW":
                languageName = getString(R.string.text_chinese_traditional);
                break;
            case "IN":
                languageName = getString(R.string.text_indy);
                break;
            // Example: no stored code and a device locale of zh_HK gives country HK, so the
            // traditional Chinese name is shown; hi_IN gives the indy string, but en_IN falls to
            // English, because country IN needs the language hi as well.
            default:
                final String country = Locale.getDefault().getCountry();
                final String language = Locale.getDefault().getLanguage();
                if (country.equals("TW") || country.equals("HK"))
                    languageName = getString(R.string.text_chinese_traditional);
                else if (country.equals("CN"))
                    languageName = getString(R.string.text_chinese_simplified);
                else if (country.equals("IN") && language.equals("hi"))
                    languageName = getString(R.string.text_indy);
                else
                    languageName = getString(R.string.text_english);
        }


        languageSettingsLayout.setSubtitle(languageName);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results advance the chain; a cancelled password or safety question
        // screen leaves the user on this screen.
        if (resultCode == RESULT_OK) {

                // Code 2 comes back from the unlock screen or from the safety question screen, and
                // both lead to private settings; code 1 comes back from first-time password setup,
                // which still needs a safety question.
                if (requestCode == 2) {
                    openPrivateSettings();
                } else if (requestCode == 1) {
                    openSafeQuestionSetup();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens private settings only when a safety question is recorded, so a result that arrives
     * without one does nothing; a failure to start is printed and ignored.
     */
    private void openPrivateSettings() {
        if(AppPreferences.isSafeQuestionSet()){
            try {
                Intent intent = new Intent(this, PrivateSettingActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openSafeQuestionSetup(){
        try{
            Intent intent = new Intent(this, AppLockSafeQuestionActivity.class);
            // Requested with code 2, so finishing the question screen with RESULT_OK lands in
            // openPrivateSettings.
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_settings:
                Intent intent = new Intent(this, NewSwitchSettingActivity.class);
                this.startActivity(intent);
                break;
            case R.id.language_settings:
               Intent i = new Intent(this, LanguageActivity.class);
                this.startActivity(i);
                break;
            case R.id.private_settings:
                Intent in = new Intent(this, AppLockPasswordActivity.class);
                in.putExtra("extra_title", getString(R.string.menu_private_settings));
                // The lock counts as configured only when the lock pattern is non-empty and a
                // safety question is set; if either is missing, the user goes through setup.
                if (!TextUtils.isEmpty(AppPreferences.getLockPattern()) && AppPreferences.isSafeQuestionSet()) {
                    // unlock
                    if (AppPreferences.isLockScreen()) {
                        startActivityForResult(in, 2);
                    } else{
                        // With screen lock off, the password step is skipped and private settings
                        // open directly.
                        openPrivateSettings();
                    }
                }else{
                    // launch mode
                    in.putExtra("launch_mode", true);
                    // Request code 1 makes a successful return continue to the safety question
                    // setup.
                    startActivityForResult(in, 1);
                }
                break;
            default:
                break;
        }
    }

}
