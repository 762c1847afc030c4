/*
 * Drives the app's first screens under Robolectric. One test skips the welcome pages to reach the
 * home screen, then works its tab strip, pager and settings menu by clicks. The other checks the
 * order of the apps that the more-apps button passes to the package list. Each step takes the next
 * started activity's intent from a shadow and builds that activity from it, so the screens follow
 * one another as they would on a device. Screens.connectSandbox runs before every test.
 */
package com.cmcm.multiaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.testutil.Screens;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.SettingActivity;
import com.cmcm.multiaccount.ui.activity.WelcomeActivity;
import com.cmcm.multiaccount.ui.widget.PagerSlidingTabStrip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The Robolectric application, used for the preference file, string lookups and the queue of
     * started activities.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Screens.connectSandbox();
    }

    @Test
    public void skipOnTheWelcomePagesOpensHomeWithItsTwoTabsAndItsMenu() {
        // As after a visit to the language screen: the stored language is a code, not a country.
        app.getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS).edit()
                .putString("current_language", "EN").commit();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // One dot per welcome page. The layout holds one dot and the screen adds one for each
        // later page, so three pages give 1 + 2 = 3.
        assertEquals(3, ((LinearLayout) welcome.findViewById(R.id.page_indicator)).getChildCount());

        welcome.findViewById(R.id.txt_skip).performClick();
        assertTrue(welcome.isFinishing());
        // Robolectric records started activities instead of launching them; the intent is taken
        // here and the home screen is built from it.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Runs the tasks that home posted during setup, so a restart it queued would be seen by
        // the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("home restarts itself", shadowOf(app).getNextStartedActivity());
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.indicator);
        // Two tabs, general then private; clicking the second moves the pager to index 1.
        assertEquals(2, tabs.getChildCount());
        assertEquals(app.getString(R.string.appclone_general_app_title), ((TextView) tabs.getChildAt(0)).getText());
        assertEquals(app.getString(R.string.appclone_Private_app_title), ((TextView) tabs.getChildAt(1)).getText());
        tabs.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());

        // The settings menu: each row carries the id its listener switches on.
        home.findViewById(R.id.layout_setting).performClick();
        // Row 0 of the popup that the settings button opened leads to the settings screen.
        Screens.popupView(0).performClick();
        assertEquals(SettingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsListsTheDevicesOtherAppsInPinyinOrder() throws Exception {
        Screens.installApp("com.example.weixin", "微信");
        Screens.installApp("com.example.zebra", "Zebra");
        Screens.installApp("com.example.ali", "阿里");
        Screens.installApp("com.example.apple", "apple");
        Screens.installApp("com.example.baidu", "百度");
        final HomeActivity home = Robolectric.setupActivity(HomeActivity.class);

        // The grid's loader thread fills the list of other apps that the button hands on.
        final Intent[] more = new Intent[1];
        // The lambda clicks the button again each time it is evaluated, so each check reads an
        // intent built from the list as it stands then. The one-element array lets the lambda hand
        // that intent out, because a captured local must stay effectively final.
        Screens.waitFor(() -> {
            home.findViewById(R.id.btn_more_apps).performClick();
            more[0] = shadowOf(home).getNextStartedActivity();
            return ((List<?>) more[0].getSerializableExtra(HomeActivity.KEY_MORE_APP_LIST)).size() == 5;
        });
        PackageListActivity list = Robolectric.buildActivity(PackageListActivity.class, more[0]).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.list_more_apps);
        List<String> labels = new ArrayList<String>();
        // A ListView's wrapped adapter counts header rows first, so reading starts past them and
        // only PackageItem rows are cast.
        for (int i = listView.getHeaderViewsCount(); i < listView.getAdapter().getCount(); i++) {
            labels.add(((PackageItem) listView.getAdapter().getItem(i)).mLabel.toString());
        }
        // Latin labels come first with case ignored (apple before Zebra), then the Chinese labels
        // in pinyin order: a, b, w.
        assertEquals(Arrays.asList("apple", "Zebra", "阿里", "百度", "微信"), labels);
    }
}
