/*
 * Inflates every layout in the LAYOUTS table and checks that each id listed after it finds a view
 * of the paired class. The row's second entry chooses between a plain inflate, a RemoteViews apply
 * and a merge into a newly built parent. A second test inflates the settings screen and the
 * toolbar menu to check which parts of each item show and how tall the menu measures. A third
 * checks bitmap drawables, string names looked up at run time, the month array and the
 * placeholders of format strings. The tests share only the context field and start no activity.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.*;

import com.cmcm.multiaccount.ui.widget.ArrowRectangleView;
import com.cmcm.multiaccount.ui.widget.CustomItemLayout;
import com.cmcm.multiaccount.ui.widget.FeedbackImageView;
import com.cmcm.multiaccount.ui.widget.FeedbackTextView;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The layouts the code inflates hold each looked-up view with the type the code casts it to, and
 * the resources read by index or by name are where the code looks. The layouts of the home screen,
 * the account panel, the app-lock screens and the private tab are inflated by the tests of those
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
    /**
     * The Robolectric application; with the Config above it is a plain Application and not the one
     * the manifest names.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Layout, then pairs of view id and the class the code casts it to; a parent class inflates a merge into it, RemoteViews applies it as remote views. */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_about, null, R.id.titleBackView, View.class, R.id.titleTextView, TextView.class,
                    R.id.check_for_upgrade, LinearLayout.class, R.id.rate_five_star, LinearLayout.class,
                    R.id.rate_group, LinearLayout.class, R.id.send_email, LinearLayout.class,
                    R.id.split_under_email, View.class, R.id.app_version, TextView.class},
            {R.layout.activity_account_switch2, null},
            {R.layout.activity_safe_question, null, R.id.navi_bar, RelativeLayout.class, R.id.titleBackView, View.class,
                    R.id.titleTextView, TextView.class, R.id.btn_finish, TextView.class,
                    R.id.btn_show_question, LinearLayout.class, R.id.question_layout, View.class,
                    R.id.et_question, EditText.class, R.id.et_answer, EditText.class,
                    R.id.month_day_picker_stub, ViewStub.class},
            {R.layout.activity_app_switch_setting, null, R.id.navi_bar, RelativeLayout.class,
                    R.id.titleTextView, TextView.class, R.id.titleBackView, View.class, R.id.list_view, ListView.class},
            {R.layout.item_switch_setting, null, R.id.app_icon, ImageView.class, R.id.app_name, TextView.class,
                    R.id.enabled_state, ImageView.class},
            {R.layout.activity_faq, null, R.id.navi_bar, RelativeLayout.class, R.id.titleTextView, TextView.class,
                    R.id.access_text, TextView.class, R.id.enabled_view, ImageView.class},
            {R.layout.activity_language, null, R.id.navi_bar, RelativeLayout.class, R.id.titleTextView, TextView.class,
                    R.id.language_english, RelativeLayout.class, R.id.language_chinese_simplified, RelativeLayout.class,
                    R.id.language_chinese_traditional, RelativeLayout.class, R.id.language_indy, RelativeLayout.class,
                    R.id.check_image_english, ImageView.class, R.id.check_image_chinese_simplified, ImageView.class,
                    R.id.check_image_chinese_traditional, ImageView.class, R.id.check_image_indy, ImageView.class},
            {R.layout.activity_new_switch_setting, null, R.id.titleBackView, View.class, R.id.titleTextView, TextView.class,
                    R.id.btn_win, ImageView.class, R.id.btn_notify, ImageView.class,
                    R.id.cnt_enabled_floating_win, TextView.class, R.id.cnt_enabled_notify_bar, TextView.class,
                    R.id.img_phone_win, ImageView.class, R.id.img_phone_notify, ImageView.class,
                    R.id.btn_win_click_area, LinearLayout.class, R.id.btn_notify_click_area, LinearLayout.class,
                    R.id.goto_win_setting, RelativeLayout.class, R.id.goto_notify_setting, RelativeLayout.class,
                    R.id.list_enabled_floating_win, LinearLayout.class, R.id.list_enabled_notify_bar, LinearLayout.class,
                    R.id.layout_win_enable, View.class, R.id.layout_notify_enable, View.class},
            {R.layout.activity_package_list, null, R.id.list_more_apps, ListView.class, R.id.layout_back, View.class},
            {R.layout.header_package_list, null, R.id.txt_more_apps, TextView.class},
            {R.layout.item_list_app, null, R.id.img_app_icon, ImageView.class, R.id.txt_app_name, TextView.class},
            {R.layout.activity_plugin_install, null, R.id.btn_start, Button.class, R.id.layout_installing, RelativeLayout.class,
                    R.id.layout_cancel, RelativeLayout.class, R.id.txt_app_name, TextView.class,
                    R.id.img_app_icon, ImageView.class, R.id.img_success_bg, ImageView.class,
                    R.id.img_cloned_mark, ImageView.class, R.id.txt_installing, TextView.class,
                    R.id.txt_installed, TextView.class, R.id.circularProgressbar, ProgressBar.class,
                    R.id.layout_installed, RelativeLayout.class, R.id.img_install_success_notification, ImageView.class},
            {R.layout.activity_private_setting, null, R.id.titleBackView, View.class, R.id.titleTextView, TextView.class,
                    R.id.private_lock, CustomItemLayout.class, R.id.my_item_check_status, CheckBox.class,
                    R.id.private_change_password, View.class, R.id.private_change_question, View.class},
            {R.layout.activity_setting, null, R.id.navi_bar, RelativeLayout.class, R.id.titleTextView, TextView.class,
                    R.id.switch_settings, CustomItemLayout.class, R.id.language_settings, CustomItemLayout.class,
                    R.id.private_settings, CustomItemLayout.class, R.id.my_item_status, View.class,
                    R.id.my_item_title, TextView.class, R.id.my_item_subtitle, TextView.class,
                    R.id.my_item_radio_status, RadioButton.class, R.id.my_item_check_status, CheckBox.class},
            {R.layout.activity_suggestion_feedback, null, R.id.scroll_view, View.class, R.id.scroll_layout, LinearLayout.class,
                    R.id.btn_commit, Button.class, R.id.et_content, EditText.class, R.id.et_qq, EditText.class,
                    R.id.titleBackView, View.class, R.id.ll_checkBox, LinearLayout.class,
                    R.id.iv_check, ImageView.class, R.id.txt_qq_group, TextView.class},
            {R.layout.activity_welcome, null, R.id.txt_skip, View.class, R.id.page_indicator, LinearLayout.class,
                    R.id.page_welcome, ViewPager.class},
            {R.layout.page_welcome_1, null, R.id.img_phone, ImageView.class, R.id.txt_title, TextView.class},
            {R.layout.page_welcome_2, null, R.id.txt_title, TextView.class},
            {R.layout.page_welcome_3, null, R.id.txt_title, TextView.class},
            {R.layout.toolbar_menu, null, R.id.cmx_toolbar_menu_turn_off, View.class, R.id.cmx_toolbar_menu_feedback, View.class},
            {R.layout.menu_applock_toolbar, null, R.id.menu_forgot_password, View.class},
            {R.layout.activity_alarm_dialog, null, R.id.alarm_dialog_right_button, View.class},
            {R.layout.common_dialog, null, R.id.common_dialog_title, TextView.class, R.id.common_dialog_content, TextView.class,
                    R.id.common_dialog_left_button, TextView.class, R.id.common_dialog_right_button, TextView.class,
                    R.id.app_icon_on_dialog, ImageView.class},
            {R.layout.five_star_remind_layout, null, R.id.common_dialog_left_button, View.class,
                    R.id.common_dialog_right_button, View.class},
            {R.layout.dialog_common, null, R.id.title_layout, LinearLayout.class, R.id.title, TextView.class,
                    R.id.content, TextView.class, R.id.common_dialog_left_button, TextView.class,
                    R.id.common_dialog_right_button, TextView.class, R.id.content_layout, LinearLayout.class,
                    R.id.custom_content_layout, LinearLayout.class},
            {R.layout.fragment_general_app, null, R.id.grid_app, NonScrollableGridView.class,
                    R.id.layout_more_apps, RelativeLayout.class, R.id.btn_more_apps, RelativeLayout.class},
            {R.layout.item_grid_app, LinearLayout.class, R.id.img_cloned, ImageView.class, R.id.img_app_icon, ImageView.class,
                    R.id.txt_app_name, TextView.class, R.id.img_app_icon_badge, ImageView.class},
            {R.layout.item_grid_private_app, LinearLayout.class, R.id.img_cloned, ImageView.class,
                    R.id.img_app_icon, ImageView.class, R.id.txt_app_name, TextView.class,
                    R.id.img_app_icon_badge, ImageView.class, R.id.item_grid_private_app, View.class},
            {R.layout.dialog_install_package_item_layout, null, R.id.item_name, TextView.class,
                    R.id.item_icon, ImageView.class, R.id.item_switch, ImageView.class},
            {R.layout.view_tutorial, null},
            {R.layout.avatar, FrameLayout.class, R.id.img_avatar, FeedbackImageView.class, R.id.layout_name, RelativeLayout.class,
                    R.id.img_name, FeedbackImageView.class, R.id.txt_name, TextView.class, R.id.txt_nickname, TextView.class,
                    R.id.layout_add, RelativeLayout.class, R.id.img_second_tag, FeedbackImageView.class,
                    R.id.img_circle, FeedbackImageView.class, R.id.img_plus, FeedbackImageView.class,
                    R.id.img_app_icon, ImageView.class, R.id.layout_avatar_badge, ImageView.class},
            {R.layout.droptarget_delete, RelativeLayout.class, R.id.img_delete, ImageView.class,
                    R.id.img_delete_bg, View.class, R.id.txt_delete, TextView.class},
            {R.layout.droptarget_shortcut, RelativeLayout.class, R.id.img_add_shortcut, ImageView.class,
                    R.id.txt_add_shortcut, TextView.class, R.id.img_add_shortcut_bg, View.class},
            {R.layout.bottom_toast, null, R.id.bottom_toast_text, TextView.class},
            {R.layout.toast_permission_guide, null},
            {R.layout.dlg_upgrade_info, null, R.id.msgFeatureSubTitle, TextView.class, R.id.msg1, TextView.class,
                    R.id.msg2, TextView.class, R.id.msg3, TextView.class, R.id.upgrade_now, TextView.class,
                    R.id.not_now, TextView.class},
            {R.layout.notification_bar_layout, RemoteViews.class, R.id.navigation_root_on_notify_bar, View.class,
                    R.id.text_on_notify_bar, TextView.class, R.id.first_account_root, View.class,
                    R.id.first_account_icon, ImageView.class, R.id.first_account_name, TextView.class,
                    R.id.app_icon_on_major, ImageView.class, R.id.second_account_root, View.class,
                    R.id.second_account_icon, ImageView.class, R.id.second_account_name, TextView.class,
                    R.id.app_icon_on_minor, ImageView.class, R.id.second_account_cover, ImageView.class,
                    R.id.second_account_icon_badge, View.class},
            {R.layout.notification_transfer_event, RemoteViews.class, R.id.titleTextView, TextView.class,
                    R.id.msgTextView, TextView.class, R.id.right_text, TextView.class, R.id.right_icon, ImageView.class},
    };

    /**
     * Goes through LAYOUTS row by row: row[0] is the layout id, row[1] picks how it is inflated,
     * and each later pair of id and class is checked with isInstance. A missing id therefore fails
     * just as a view of the wrong class does.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeCasts() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Object[] row : LAYOUTS) {
            // The entry name, such as activity_about, labels each failure together with the id's
            // own entry name.
            String name = context.getResources().getResourceEntryName((Integer) row[0]);
            View root;
            // With no parent entry the layout is inflated with no root, so its own top view comes
            // back.
            if (row[1] == null) {
                root = inflater.inflate((Integer) row[0], null);
            } else if (row[1] == RemoteViews.class) {
                // apply() refuses any view class that RemoteViews does not allow.
                root = new RemoteViews(context.getPackageName(), (Integer) row[0]).apply(context, new FrameLayout(context));
            } else {
                // The parent is built through its one-Context constructor. LayoutInflater accepts
                // a merge root only when given a parent with attachToRoot true.
                ViewGroup parent = (ViewGroup) ((Class<?>) row[1]).getConstructor(Context.class).newInstance(context);
                // With attachToRoot true, inflate returns the parent itself, so the lookups below
                // search the parent and everything added to it.
                root = inflater.inflate((Integer) row[0], parent, true);
            }
            // Pairs start at index 2. A two-entry row such as view_tutorial only checks that
            // inflation works; for header_package_list, length 4, the loop runs once with i = 2.
            for (int i = 2; i < row.length; i += 2) {
                // findViewById searches the root and its descendants at any depth.
                View v = root.findViewById((Integer) row[i]);
                String what = name + "/" + context.getResources().getResourceEntryName((Integer) row[i]);
                // isInstance(null) is false, and the message prints the view found, or null when
                // the id is absent; the first failing pair ends the test.
                assertTrue(what + " is " + v, ((Class<?>) row[i + 1]).isInstance(v));
            }
        }
        // The welcome screen indexes one dot per page but adds dots only for the pages after the first.
        LinearLayout indicator = inflater.inflate(R.layout.activity_welcome, null).findViewById(R.id.page_indicator);
        // The layout itself holds one dot; with three pages the welcome screen ends up with three.
        assertEquals(1, indicator.getChildCount());
        // The AppLockSafeQuestion list holder gets LinearLayout params.
        View single = inflater.inflate(R.layout.dialog_single_choice_layout, null);
        assertTrue(single.findViewById(R.id.listView) instanceof ListView);
        assertTrue(single.findViewById(R.id.listView).getParent() instanceof LinearLayout);
    }

    /**
     * Checks what CustomItemLayout and ArrowRectangleView do with the attributes set in
     * activity_setting and toolbar_menu.
     */
    @Test
    public void attributesAreReadInTheOrderTheWidgetsReadThem() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // activity_setting gives each CustomItemLayout its title, subtitle and check box through
        // attributes, and the items are read back here just as they were inflated.
        ViewGroup settings = (ViewGroup) inflater.inflate(R.layout.activity_setting, null);
        CustomItemLayout language = settings.findViewById(R.id.language_settings);
        CustomItemLayout switches = settings.findViewById(R.id.switch_settings);
        assertEquals(context.getString(R.string.title_language),
                ((TextView) language.findViewById(R.id.my_item_title)).getText().toString());
        // The language item shows its subtitle, while the switches item hides both its subtitle
        // and its check box.
        assertEquals(View.VISIBLE, language.findViewById(R.id.my_item_subtitle).getVisibility());
        assertEquals(View.GONE, switches.findViewById(R.id.my_item_subtitle).getVisibility());
        assertEquals(View.GONE, switches.findViewById(R.id.my_item_check_status).getVisibility());

        // Arrow height 8dp + radius 4dp + two 48dp items + shadow 2dp, at density 1.
        ArrowRectangleView menu = (ArrowRectangleView) inflater.inflate(R.layout.toolbar_menu, null);
        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so the menu takes the height its content
        // asks for.
        menu.measure(0, 0);
        // Scaling by density keeps the expected 110 dp correct under any density the qualifiers
        // set; at density 1 it is 110 px.
        float density = context.getResources().getDisplayMetrics().density;
        // The 2 px delta absorbs rounding in the pixel sizes.
        assertEquals(Math.round(110 * density), menu.getMeasuredHeight(), 2);
        assertTrue(menu.getChildAt(0) instanceof FeedbackTextView);
    }

    /**
     * Checks resources that the code reaches by cast, by name or through a format string.
     */
    @Test
    public void resourcesReadByNameOrCastAreThere() {
        Resources res = context.getResources();
        // These drawables must be bitmaps, because the code casts them to BitmapDrawable.
        for (int id : new int[]{R.drawable.frame_bg_white, R.drawable.frame_cn, R.drawable.frame_en}) {
            assertTrue(res.getDrawable(id) instanceof BitmapDrawable);
        }
        // AppLockSafeQuestionActivity stores these keys and ResourceHelper reads them back by name.
        for (String key : new String[]{"zero", "one", "two", "three", "four", "five"}) {
            // getIdentifier returns 0 for a name it cannot find; the six keys give
            // app_lock_safe_question_zero through app_lock_safe_question_five.
            assertNotEquals(key, 0, res.getIdentifier("app_lock_safe_question_" + key, "string", context.getPackageName()));
        }
        // One entry per month, so exactly 12.
        assertEquals(12, res.getStringArray(R.array.month).length);
        // Format strings carry the placeholder the code fills.
        Object[][] formats = {{R.string.more_apps, 7}, {R.string.floating_win_enabled_apps, 7},
                {R.string.notify_bar_enabled_apps, 7}, {R.string.upgrade_dialog_popup_subtitle, 7L},
                {R.string.plugin_installing, "X7"}, {R.string.plugin_installed, "X7"},
                {R.string.private_plugin_installing, "X7"}, {R.string.private_plugin_installed, "X7"},
                {R.string.appclone_check_private_app_title, "X7"}, {R.string.applock_window_title, "X7"},
                {R.string.common_dialog_text_title, "X7"}, {R.string.common_dialog_text_content, "X7"},
                {R.string.alarm_dialog_notification_listene_text_content, "X7"}};
        // Each pair is a string and an argument of the type the code passes: the number 7, the
        // long 7L or the text X7. The formatted text holds 7 only when a placeholder used the
        // argument, since String.format ignores extra arguments. A numeric conversion such as %d
        // given X7 throws IllegalFormatConversionException, so the argument's type is checked as
        // well.
        for (Object[] f : formats) {
            assertTrue(String.format(res.getString((Integer) f[0]), f[1]).contains("7"));
        }
    }
}
