/*
 * Lets the user pick one of four UI languages (English, Simplified Chinese, Traditional Chinese,
 * Hindi for India) and applies it to the app's resources. The state lives in two keys of the
 * multi-process "language_setting" preferences. "choose_language" holds an explicit pick.
 * "current_language" holds the language in effect, which applyLocale derives from the system
 * locale when there is no pick. Each row's click handler writes both keys, notifies other
 * components through notifyLocaleChanged, then calls applyLocale with isChanged true, which
 * updates the configuration and may restart the home screen.
 */
package com.cmcm.multiaccount.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.utils.Logger;

import java.util.Locale;

import mobi.g86bfd.r04b033e.R;

public class LanguageActivity extends Activity {

    public static final String TAG = Logger.classTag(LanguageActivity.class);

    private RelativeLayout englishItem;
    private RelativeLayout chineseSimplifiedItem;
    private RelativeLayout chineseTraditionalItem;
    private RelativeLayout indyItem;

    /**
     * Static so that the static applyLocale can move the check marks. They stay null until
     * onCreate binds them, and applyLocale skips the check-mark step while any of them is null.
     */
    private static ImageView englishCheckImage;
    private static ImageView chineseSimplifiedCheckImage;
    private static ImageView chineseTraditionalCheckImage;
    private static ImageView indyCheckImage;

    /**
     * Same file and mode that applyLocale opens, so the click handlers and applyLocale read and
     * write the same keys.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        preferences = this.getApplicationContext().getSharedPreferences("language_setting",
                Context.MODE_MULTI_PROCESS);

        RelativeLayout naviBar = (RelativeLayout) findViewById(R.id.navi_bar);
        naviBar.findViewById(R.id.titleBackView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.titleTextView);
        titleView.setText(R.string.title_language);

        englishItem = (RelativeLayout) findViewById(R.id.language_english);
        chineseSimplifiedItem = (RelativeLayout) findViewById(R.id.language_chinese_simplified);
        chineseTraditionalItem = (RelativeLayout) findViewById(R.id.language_chinese_traditional);
        indyItem = (RelativeLayout) findViewById(R.id.language_indy);

        englishCheckImage = (ImageView) findViewById(R.id.check_image_english);
        chineseSimplifiedCheckImage = (ImageView) findViewById(R.id.check_image_chinese_simplified);
        chineseTraditionalCheckImage = (ImageView) findViewById(R.id.check_image_chinese_traditional);
        indyCheckImage = (ImageView) findViewById(R.id.check_image_indy);

        // With isChanged false, opening the screen only applies the stored or system language and
        // ticks the matching row; it never restarts the home screen.
        applyLocale(getApplicationContext(), false);

        englishItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares with "current_language", so tapping the language already in effect,
                // whether picked or derived from the system, just closes the screen. Both keys are
                // committed synchronously before notifyLocaleChanged and applyLocale run, so both
                // see the new pick.
                if(!(preferences.getString("current_language","")).equals("EN")) {
                    preferences.edit().putString("choose_language", "EN")
                            .putString("current_language", "EN").commit();
                    notifyLocaleChanged();
                    applyLocale(getApplicationContext(), true);
                } else {
                    finish();
                }
            }
        });
        chineseSimplifiedItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the English row, with code "CN".
                if(!(preferences.getString("current_language","")).equals("CN")) {
                    preferences.edit().putString("choose_language", "CN")
                            .putString("current_language", "CN").commit();
                    notifyLocaleChanged();
                    applyLocale(getApplicationContext(), true);
                } else {
                    finish();
                }
            }
        });
        chineseTraditionalItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow with code "TW".
                if(!(preferences.getString("current_language","")).equals("TW")) {
                    preferences.edit().putString("choose_language", "TW")
                            .putString("current_language", "TW").commit();
                    notifyLocaleChanged();
                    applyLocale(getApplicationContext(), true);
                } else {
                    finish();
                }
            }
        });
        indyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow with code "IN".
                if(!(preferences.getString("current_language","")).equals("IN")) {
                    preferences.edit().putString("choose_language", "IN")
                            .putString("current_language", "IN").commit();
                    notifyLocaleChanged();
                    applyLocale(getApplicationContext(), true);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Sets the locale matching "choose_language" on the resources' Configuration, then picks the
     * code that drives the check marks and the restart test. With isChanged true, HomeActivity
     * starts when that code differs from the country of the previous locale. For example, picking
     * "CN" under en_US compares "CN" with "US" and restarts, while picking "TW" under zh_TW
     * compares "TW" with "TW" and does not.
     */
    public static void applyLocale(Context context, boolean isChanged) {
        SharedPreferences preferences = context.getSharedPreferences("language_setting",
                Context.MODE_MULTI_PROCESS);
        String selection = preferences.getString("choose_language", "");
        int action = -1;
        String finalLoc;
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Read before any setLocale call below, so it holds the country of the locale that was in
        // effect before this call.
        String configCountry = config.locale.getCountry();
        switch(selection) {
            case "EN":
                config.setLocale(Locale.ENGLISH);
                break;
            case "CN":
                config.setLocale(Locale.SIMPLIFIED_CHINESE);
                break;
            case "TW":
                config.setLocale(Locale.TRADITIONAL_CHINESE);
                break;
            case "IN":
                config.setLocale(new Locale("hi", "IN"));
                break;
            // Reached for an empty pick and for any unknown stored value. Examples: zh_HK maps to
            // "TW", hi_IN maps to "IN", and en_IN falls back to "EN" because India needs the
            // language hi as well. The derived code is committed so the click handlers can compare
            // against it.
            default:
                // no explicit choice: follow the system locale
                String country = Locale.getDefault().getCountry();
                String language = Locale.getDefault().getLanguage();
                if((country.equals("TW")) || (country.equals("HK"))) {
                    finalLoc = "TW";
                    config.setLocale(Locale.TRADITIONAL_CHINESE);
                } else if(country.equals("CN")) {
                    finalLoc = "CN";
                    config.setLocale(Locale.SIMPLIFIED_CHINESE);
                } else if((country.equals("IN")) && (language.equals("hi"))) {
                    finalLoc = "IN";
                    config.setLocale(new Locale("hi", "IN"));
                } else {
                    finalLoc = "EN";
                    config.setLocale(Locale.ENGLISH);
                }
                preferences.edit().putString("current_language", finalLoc).commit();
                break;
        }
        // Without a pick, the derived "current_language" decides the mark. Otherwise the raw pick
        // is used, so an unknown stored value leaves action at -1 and no mark changes.
        String store = preferences.getString("choose_language", "");
        if(store.equals("")) {
            finalLoc = preferences.getString("current_language", "");
        } else {
            finalLoc = preferences.getString("choose_language", "");
        }
        if(englishCheckImage != null && chineseSimplifiedCheckImage != null
                && chineseTraditionalCheckImage != null
                && indyCheckImage != null) {
            // Maps the code to a row index (0 English, 1 Simplified, 2 Traditional, 3 Hindi). Each
            // index shows its own mark and hides the other three.
            switch(finalLoc) {
                case "EN":
                    action = 0;
                    break;
                case "CN":
                    action = 1;
                    break;
                case "TW":
                    action = 2;
                    break;
                case "IN":
                    action = 3;
                    break;
                default:
                    break;
            }
            switch (action) {
                case 0:
                    englishCheckImage.setVisibility(View.VISIBLE);
                    chineseSimplifiedCheckImage.setVisibility(View.INVISIBLE);
                    chineseTraditionalCheckImage.setVisibility(View.INVISIBLE);
                    indyCheckImage.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    chineseSimplifiedCheckImage.setVisibility(View.VISIBLE);
                    englishCheckImage.setVisibility(View.INVISIBLE);
                    chineseTraditionalCheckImage.setVisibility(View.INVISIBLE);
                    indyCheckImage.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    chineseTraditionalCheckImage.setVisibility(View.VISIBLE);
                    chineseSimplifiedCheckImage.setVisibility(View.INVISIBLE);
                    englishCheckImage.setVisibility(View.INVISIBLE);
                    indyCheckImage.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    indyCheckImage.setVisibility(View.VISIBLE);
                    englishCheckImage.setVisibility(View.INVISIBLE);
                    chineseSimplifiedCheckImage.setVisibility(View.INVISIBLE);
                    chineseTraditionalCheckImage.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
        // Writes the changed configuration back, with the display metrics read above, to the
        // Resources of the given context; strings loaded through them afterwards use the new
        // locale.
        context.getResources().updateConfiguration(config, dm);
        if((!(finalLoc.equals(configCountry))) && isChanged) {
            startHomeActivity(context);
        }
    }

    /**
     * NEW_TASK is needed because the callers pass the application context, which is not an
     * activity. CLEAR_TOP removes activities above an existing HomeActivity in its task.
     */
    private static void startHomeActivity(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Broadcasts the RefreshAll action and starts SecondaryAccountService with "locale_changed"
     * set to true. It runs after the new code has been committed, so components reading
     * "language_setting" then see it.
     */
    private void notifyLocaleChanged() {
        Intent refreshIntent = new Intent("com.secondaccount.intent.action.RefreshAll");
        sendBroadcast(refreshIntent);
        Intent intent = new Intent(this, SecondaryAccountService.class);
        intent.putExtra("locale_changed", true);
        startService(intent);
    }
}
