/*
 * Drives the language choice end to end. Settings opens the language screen, and picking
 * Simplified Chinese switches the app's configured locale, tells SecondaryAccountService through a
 * start intent and restarts HomeActivity. A fresh Settings screen is then in Chinese, and picking
 * English afterwards brings the English texts back.
 */
package com.cmcm.multiaccount.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.service.SecondaryAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import mobi.g86bfd.r04b033e.R;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {

    @Test
    public void choosingChineseShowsTheAppInChineseAndEnglishBringsEnglishBack() {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.language_settings).performClick();
        // The tap on the language row only records a start intent, so the test builds
        // LanguageActivity from that intent, as Android would.
        Intent open = shadowOf(app).getNextStartedActivity();
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, open).setup().get();
        // Empties the queue of started services, so the next one read after the tap is the one the
        // language choice caused.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services the app started before
        }

        language.findViewById(R.id.language_chinese_simplified).performClick();

        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SecondaryAccountService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("locale_changed", false));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The settings screen is in the chosen language from then on, and names it.
        assertEquals("设置 语言 简体中文", settingsTexts());

        // English brings English back.
        language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        // A second LanguageActivity built without an intent is enough for the English choice; only
        // the resulting texts are checked here, not the service or the home restart.
        language.findViewById(R.id.language_english).performClick();
        assertEquals("Settings Language English", settingsTexts());
    }

    /**
     * Builds a new SettingActivity on each call, so its texts come from the configuration current
     * at that moment. It joins the screen title with the language row's title and subtitle,
     * separated by single spaces.
     */
    private static String settingsTexts() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View row = settings.findViewById(R.id.language_settings);
        return ((TextView) settings.findViewById(R.id.titleTextView)).getText() + " "
                + ((TextView) row.findViewById(R.id.my_item_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.my_item_subtitle)).getText();
    }
}
