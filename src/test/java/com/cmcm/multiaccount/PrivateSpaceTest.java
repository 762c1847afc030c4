/*
 * Takes the private space through its screens. In the first test, a pattern is drawn twice on the
 * lock screen from settings, and the safety question is finished with the birthday wheels'
 * starting date. The private tab on home then opens for that pattern and not for another. In the
 * second test, a question and answer are set, the question is reached from the private tab's menu,
 * and a wrong answer then the right one leads to a new pattern that replaces the stored one.
 * Results pass between screens only through answer(). Stored patterns and answers are compared as
 * HashUtils.md5 of their text, such as md5 of 0125 for dots 0, 1, 2, 5.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.testutil.TestHost;
import com.cmcm.multiaccount.ui.activity.AppLockPasswordActivity;
import com.cmcm.multiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.cmcm.multiaccount.ui.activity.PrivateSettingActivity;
import com.cmcm.multiaccount.ui.activity.SettingActivity;
import com.cmcm.multiaccount.ui.view.AppLockScreenView;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The private space: its unlock pattern, its safety question and the password reset.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateSpaceTest {

    @Before
    public void setUp() {
        // the preferences of this test's app, not of the one before it
        ReflectionHelpers.setStaticField(AppPreferences.class, "prefs", null);
        Screens.connectSandbox();
    }

    @Test
    public void aPatternSetInTheLockScreenUnlocksThePrivateSpaceAndAWrongOneDoesNot() throws Exception {
        // Settings, private space: with no pattern yet, the lock screen first sets one.
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        settings.findViewById(R.id.private_settings).performClick();
        // The click starts the lock screen for a result; the request is kept so that its result
        // can be handed back later.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        AppLockPasswordActivity lock = Robolectric.buildActivity(AppLockPasswordActivity.class, request.intent)
                .setup().get();
        AppLockScreenView pattern = (AppLockScreenView) lock.findViewById(R.id.appLockScreenView);
        // The same dots drawn twice; after the second draw the screen is finishing, which answer()
        // asserts.
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 5);
        // Delivering this result makes settings start the safety question next.
        answer(settings, request, lock);

        // then the safety question: the birthday, as the wheels show it at first (June 14)
        request = shadowOf(settings).getNextStartedActivityForResult();
        AppLockSafeQuestionActivity question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class,
                request.intent).setup().get();
        // below the wheels, on the screen
        assertTrue(question.findViewById(R.id.btn_finish).getGlobalVisibleRect(new Rect()));
        question.findViewById(R.id.btn_finish).performClick();
        // The wheels' month and day become the text 6/14 (June 14), stored as its md5 and not as
        // plain text.
        assertEquals(HashUtils.md5("6/14"), AppPreferences.getSafeQuestionAnswer());
        answer(settings, request, question);
        // With both results delivered, settings opens the private settings screen.
        assertEquals(PrivateSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The private tab's first visit: the guide's pages, one tap each, then the lock.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Each round advances the paused main looper by 600 ms, takes the newest popup window and
        // taps its content view; three rounds cover the three guide pages.
        for (int page = 0; page < 3; page++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        }
        // A further 100 ms lets the lock screen appear after the last tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View grid = home.findViewById(R.id.grid_private_app);
        pattern = (AppLockScreenView) home.findViewById(R.id.appLockScreenView);
        assertTrue(pattern.isShown());

        // Dots 0, 3, 6, 7 differ from the stored 0, 1, 2, 5, so the lock stays up and the grid
        // stays hidden.
        draw(pattern, 0, 3, 6, 7);
        assertTrue(pattern.isShown());
        assertEquals(View.GONE, grid.getVisibility());
        draw(pattern, 0, 1, 2, 5);
        assertEquals(View.GONE, pattern.getVisibility());
        assertTrue(grid.isShown());
    }

    @Test
    public void aSafetyQuestionSetAndAnsweredResetsThePassword() throws Exception {
        // Stores a pattern, as md5 of the dot numbers 0125, so that there is a password to reset.
        AppPreferences.setLockPattern(HashUtils.md5("0125"));
        AppLockSafeQuestionActivity question = Robolectric.setupActivity(AppLockSafeQuestionActivity.class);
        question.findViewById(R.id.btn_show_question).performClick();
        // Popup row 1 picks the question that later reads as app_lock_safe_question_one.
        Screens.popupView(1).performClick();
        ((EditText) question.findViewById(R.id.et_answer)).setText("Rex");
        question.findViewById(R.id.btn_finish).performClick();
        assertTrue(AppPreferences.isSafeQuestionSet());

        // Home, private tab, menu: forgot password asks the question.
        AppPreferences.setPrivateTutorialShown(true);
        // The tutorial was marked as shown just above, so the private tab opens without the guide
        // popups.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        home.findViewById(R.id.layout_setting).performClick();
        // Row 3 of the private tab's menu is forgot password; its intent is reused for both
        // question screens below.
        Screens.popupView(3).performClick();
        Intent reset = shadowOf(home).getNextStartedActivity();

        // Backing out is no answer.
        question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class, reset).setup().get();
        question.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(question).getResultCode());

        // The first screen was backed out of, so a fresh one is built from the same intent.
        question = Robolectric.buildActivity(AppLockSafeQuestionActivity.class, reset).setup().get();
        assertEquals(question.getString(R.string.app_lock_safe_question_one),
                ((EditText) question.findViewById(R.id.et_question)).getText().toString());
        ((EditText) question.findViewById(R.id.et_answer)).setText("Tom");
        question.findViewById(R.id.btn_finish).performClick();
        assertEquals(question.getString(R.string.app_lock_safe_question_toast_error), ShadowToast.getTextOfLatestToast());
        ((EditText) question.findViewById(R.id.et_answer)).setText("Rex");
        question.findViewById(R.id.btn_finish).performClick();

        // The right answer starts the lock screen, where two draws of 2, 4, 6, 8 store md5 of 2468
        // in place of the old 0125.
        AppLockPasswordActivity lock = Robolectric.buildActivity(AppLockPasswordActivity.class,
                shadowOf(question).getNextStartedActivity()).setup().get();
        AppLockScreenView pattern = (AppLockScreenView) lock.findViewById(R.id.appLockScreenView);
        draw(pattern, 2, 4, 6, 8);
        draw(pattern, 2, 4, 6, 8);
        assertEquals(HashUtils.md5("2468"), AppPreferences.getLockPattern());
    }

    /**
     * Draws a pattern through the dots with one finger.
     */
    private static void draw(AppLockScreenView view, int... dots) {
        TestHost.drawPattern(view, dots);
        // Runs the tasks that the gesture posted, so the screen has reacted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands a finished screen's result back to the screen that asked for it.
     */
    private static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity answered) {
        // Robolectric does not return results to the caller by itself, so the finished screen's
        // code and intent are passed to receiveResult, which calls the caller's onActivityResult.
        assertTrue(answered.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(answered).getResultCode(),
                shadowOf(answered).getResultIntent());
    }
}
