/*
 * Hosts the main screen: a two-tab pager of clone and private app grids, whose lists, adapters,
 * grids and handler are handed in through the public setters, so most methods here act on objects
 * held by the caller. A long press on a grid cell starts a drag. Drop results arrive as messages
 * on the drag handler and lead either to a launcher shortcut, with the plugin enabled and
 * installed first when needed, or to removal of the plugin after a confirmation screen. A
 * broadcast receiver keeps the grids in step with plugin installs. onCreate and onResume run
 * housekeeping: this app's own launcher shortcut, reapplying the locale, the upgrade prompt,
 * avatar refresh and pairing of associated apps. mCurrentTabsPosition, updated on page selection,
 * decides which list and adapter each step touches.
 */
package com.cmcm.multiaccount;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.application.CMApplication;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.activity.AboutActivity;
import com.cmcm.multiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.cmcm.multiaccount.ui.activity.AssociatedAppActivity;
import com.cmcm.multiaccount.ui.activity.FAQActivity;
import com.cmcm.multiaccount.ui.activity.LanguageActivity;
import com.cmcm.multiaccount.ui.activity.PluginRemoveActivity;
import com.cmcm.multiaccount.ui.activity.SettingActivity;
import com.cmcm.multiaccount.ui.activity.SuggestionFeedbackActivity;
import com.cmcm.multiaccount.ui.fragment.BasicFragment;
import com.cmcm.multiaccount.ui.fragment.CloneAppFragment;
import com.cmcm.multiaccount.ui.fragment.PrivateAppFragment;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.PagerSlidingTabStrip;
import com.cmcm.multiaccount.ui.widget.QuestionPopup;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragController;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragLayer;
import com.cmcm.multiaccount.ui.widget.dragdrop.DragSource;
import com.cmcm.multiaccount.ui.widget.dragdrop.ShortcutDropTarget;
import com.cmcm.multiaccount.upgrade.ui.UpgradeDialogWrapper;
import com.cmcm.multiaccount.utils.AccountHelper;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.AppRecommendationManager;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.ImageLoader;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.ResourceHelper;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.multiaccount.app.R;

import shell.stub.runtime.core.ShellStub;

/**
 * Activity behind both tabs; drag, drop, install and removal flows all meet here and share the
 * fields below.
 */
public class HomeActivity extends FragmentActivity {
    public static final String TAG = Logger.classTag(HomeActivity.class);
    /**
     * Bundle keys read from MSG_DRAG_ENDED messages in mDragHandler: the dropped package, whether
     * the drop hit a target, and which ACTION_* value the target asked for.
     */
    public static final String KEY_DROP_RESULT = "key_drop_result";
    public static final String KEY_PACKAGE_NAME = "key_package_name";
    public static final String KEY_DROP_ACTION = "key_drop_action";

    /**
     * Intent extras passed to AssociatedAppActivity in onResume: the package that was enabled and
     * its paired package from AppManager.pkgReplacements.
     */
    public static final String KEY_ORIGIN_APP = "key_origin_app";
    public static final String KEY_ASSOCIATE_APP = "key_associate_app";

    public static final String KEY_MORE_APP_LIST = "key_more_app_list";

    /**
     * Message codes for mDragHandler: MSG_DRAG_STARTED shows the drop bar, and MSG_DRAG_ENDED
     * carries the drop outcome in its data bundle.
     */
    public static final int MSG_DRAG_STARTED = 0;
    public static final int MSG_DRAG_ENDED = 1;

    /**
     * Drop actions carried under KEY_DROP_ACTION. On a successful drop only ACTION_CREATE_SHORTCUT
     * and ACTION_REMOVE_PLUGIN lead to work; any other value is ignored and the drag UI is left as
     * it is.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CREATE_SHORTCUT = 1;
    public static final int ACTION_REMOVE_PLUGIN = 2;

    /**
     * Tab indexes. They are also the positions in the pager, in mFragments, and in
     * APPCLONE_TAB_ICON and APPCLONE_TAB_TITLE, so those arrays must keep this order.
     */
    private static final int TAB_CLONE_APP = 0;
    private static final int TAB_PRIVATE_APP = 1;
    private static final int[] APPCLONE_TAB_ICON = {R.drawable.appclone_general_app,
            R.drawable.appclone_private_app};
    /**
     * Created with the activity on the main thread, so runnables posted here, such as the upgrade
     * dialog, run on the UI thread.
     */
    public Handler mHandler = new Handler();
    private NonScrollableGridView mGridApps;
    private NonScrollableGridView mPrivateGridApps;
    /**
     * Backing list of the clone tab grid. The receiver appends newly installed plugins and
     * removePlugin takes them out; each change is followed by notifyDataSetChanged on
     * mBaseAdapter.
     */
    private ArrayList<PackageItem> mHotAppList;
    /**
     * Private tab apps grouped by tag from AppManager.getPrivateAppTags(). A new install is
     * appended only to a tag list that already exists in this map.
     */
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    /**
     * Package names offered for adding. A removed plugin is appended here and an installed one is
     * taken out, so a package moves between this list and mHotAppList.
     */
    private ArrayList<String> mMoreAppList;
    private BaseAdapter mBaseAdapter;
    private BaseAdapter mPrivateBaseAdapter;
    private DragController mDragController;
    private DragLayer mDragLayer;
    private ShortcutDropTarget mLayoutAddshortcut;
    private ImageView mImgDeleteAppIcon;
    private LinearLayout mLayoutAddshortcutAndDelete;
    private RelativeLayout mLayoutAddMoreApp;
    private RelativeLayout mLayoutSetting;
    private ObjectAnimator mAnimDeleteAppIcon;
    /**
     * Grid cell being dragged. Every path that ends a drag makes it visible again and clears it.
     * confirmRemovePlugin reads its icon, so it must still be set when a remove drop arrives.
     */
    private View mDraggedView;
    private PagerSlidingTabStrip mTabPageIndicator;
    /**
     * Filled lazily by getFragment, one fragment per tab index.
     */
    private SparseArray<BasicFragment> mFragments = new SparseArray<BasicFragment>();
    private AppClonePaperAdapter mAppClonePaperAdapter;
    private ViewPager mViewPaper;
    /**
     * Titles are resolved once, when the activity object is built, in tab order.
     */
    private String[] APPCLONE_TAB_TITLE = new String[]{
            ResourceHelper.getString(R.string.appclone_general_app_title),
            ResourceHelper.getString(R.string.appclone_Private_app_title)};

    /**
     * Index of the selected tab, kept by mOnPageChangeListener. Most handlers branch on it to
     * choose between the clone and private lists and adapters.
     */
    private int mCurrentTabsPosition = 0;
    /**
     * Handler supplied through setPrivateHandler; used only to show or hide the private tab
     * tutorial dialog.
     */
    private Handler mPrivateHandler;

    /**
     * Last package launched from the private tab; onPause reports it and resets it.
     */
    private String mCurrentLaunchPackage = "";

    /**
     * Drives the drop bar from drag messages received through getDragHandler(). Each path that
     * ends a drag puts the add-more row, the drop bar and the dragged cell back. The one exception
     * is a remove drop, whose cleanup waits for the removal decision.
     */
    private Handler mDragHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // On drag end the bundle says which package was dropped, whether the drop hit a target
            // and which action it asked for.
            if (msg.what == MSG_DRAG_ENDED) {
                String packageName = bundle.getString(KEY_PACKAGE_NAME);
                boolean result = bundle.getBoolean(KEY_DROP_RESULT);
                int action = bundle.getInt(KEY_DROP_ACTION);
                Logger.debug(TAG, "action=" + action + " package=" + packageName + " result=" + result);
                if (result) {
                    // A shortcut drop restores the grid and the drop bar first, then creates the
                    // shortcut.
                    if (action == ACTION_CREATE_SHORTCUT) {
                        if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                            mLayoutAddMoreApp.setVisibility(View.VISIBLE);
                        }
                        mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
                        if (mDraggedView != null) {
                            mDraggedView.setVisibility(View.VISIBLE);
                            mDraggedView = null;
                        }
                        createPluginShortcut(packageName);
                    } else if (action == ACTION_REMOVE_PLUGIN) {
                        confirmRemovePlugin(packageName);
                    }
                } else {
                    if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                        mLayoutAddMoreApp.setVisibility(View.VISIBLE);
                    }
                    mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
                    if (mDraggedView != null) {
                        mDraggedView.setVisibility(View.VISIBLE);
                        mDraggedView = null;
                    }
                }
            } else if (msg.what == MSG_DRAG_STARTED) {
                if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                    mLayoutAddMoreApp.setVisibility(View.INVISIBLE);
                }
                if (mLayoutAddshortcutAndDelete != null) {
                    mLayoutAddshortcutAndDelete.setVisibility(View.VISIBLE);
                }
                if (mCurrentTabsPosition == TAB_CLONE_APP) {
                    mLayoutAddshortcut.setVisibility(View.VISIBLE);
                } else {
                    mLayoutAddshortcut.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Reacts to the plugin broadcasts registered in onCreate by adding pending shortcuts and
     * appending new installs to the visible tab's list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "package action = " + action);
            Uri uri = intent.getData();
            // The package name is the host part of the intent's data URI; the filter in onCreate
            // only accepts data with the package scheme.
            String packageName = uri.getHost();
            Logger.debug(TAG, "package name = " + packageName);

            // CMX_ACTION_PACKAGE_ADDED and the plugin PACKAGE_REMOVED action pass through with no
            // work. The plugin PACKAGE_ADDED action only adds a pending shortcut. Only
            // plugin_installed without_cancel also updates the grid lists.
            if (!action.equals("CMX_ACTION_PACKAGE_ADDED")) {
                if (action.equals("com.cmcm.doirplugin.PACKAGE_ADDED")) {
                    // isNeedInstallAppShortcut is set in createPluginShortcut, so the shortcut is
                    // added once the plugin the user enabled has installed. addAppShortcut then
                    // clears the flag.
                    if (AppPreferences.isNeedInstallAppShortcut(packageName)) {
                        Logger.debug(TAG, "add app shortcut when receive " + action + " for " + packageName);
                        addAppShortcut(packageName);
                    }
                } else if (!action.equals("com.cmcm.doirplugin.PACKAGE_REMOVED")
                        && action.equals("plugin_installed without_cancel")) {
                    // Which list is updated depends on the tab open when the broadcast arrives,
                    // not on whether the package is a private app.
                    if (mCurrentTabsPosition == TAB_CLONE_APP) {
                        // All four clone tab references must have been handed in. Until then this
                        // broadcast changes nothing on this tab, including the pending shortcut.
                        if (mGridApps != null && mBaseAdapter != null && mHotAppList != null && mMoreAppList != null) {
                            boolean alreadyInHotAppList = false;
                            // Scans the whole list without breaking; a match only suppresses the
                            // add.
                            for (PackageItem pkgItem : mHotAppList) {
                                if (pkgItem.mPkgName.equals(packageName)) {
                                    Logger.debug(TAG, packageName + " already in hot app list");
                                    alreadyInHotAppList = true;
                                }
                            }
                            if (!alreadyInHotAppList) {
                                try {
                                    PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
                                    if (pi != null) {
                                        // Helper packages are never added to the grid.
                                        if (!AppManager.isHelperPackage(pi.packageName)) {
                                            mHotAppList.add(new PackageItem(HomeActivity.this, pi));
                                            Logger.debug(TAG, "add new enabled app " + packageName);
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the first matching name is taken out of the more list.
                            String pkgForRemove = null;
                            if (mMoreAppList != null) {
                                for (String pkgName : mMoreAppList) {
                                    if (pkgName.equals(packageName)) {
                                        pkgForRemove = pkgName;
                                        break;
                                    }
                                }
                                if (pkgForRemove != null) {
                                    mMoreAppList.remove(pkgForRemove);
                                }
                            }
                            // Refreshes the grid, then scrolls toward the end, where the new item
                            // was appended; mHotAppList.size() is one past the last index.
                            mBaseAdapter.notifyDataSetChanged();
                            mGridApps.smoothScrollToPosition(mHotAppList.size());

                            if (AppPreferences.isNeedInstallAppShortcut(packageName)) {
                                Logger.debug(TAG, "add app shortcut when receive " + action + " for " + packageName);
                                addAppShortcut(packageName);
                            }
                        }
                    } else {
                        if (mPrivateHotAppMap != null && mPrivateBaseAdapter != null) {
                            boolean alreadyInHotAppList = false;
                            String tag = "";
                            // Searches every private tag list. The break leaves only the inner
                            // loop, so if the package sits under several tags, the last one found
                            // wins.
                            List<String> tagList = AppManager.getInstance().getPrivateAppTags();
                            for (String tempTag : tagList) {

                                ArrayList<PackageItem> list = mPrivateHotAppMap.get(tempTag);
                                if (list != null) {
                                    for (PackageItem pkgItem : list) {
                                        if (pkgItem.mPkgName.equals(packageName)) {
                                            Logger.debug(TAG, packageName + " already in hot private app list");
                                            alreadyInHotAppList = true;
                                            tag = tempTag;
                                            break;
                                        }
                                    }
                                }
                            }

                            // When the package is not shown yet, its tag comes from the private
                            // app config; the last matching entry wins. With no match the tag
                            // stays empty and nothing is added.
                            if (!alreadyInHotAppList) {
                                for (AppConfigInfo appConfig : AppManager.getInstance().getPrivateAppList()) {
                                    if (appConfig.pkgName.equals(packageName)) {
                                        tag = appConfig.appTag;
                                    }
                                }
                            }
                            if (!alreadyInHotAppList && !TextUtils.isEmpty(tag)) {
                                try {
                                    PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
                                    if (pi != null) {
                                        if (!AppManager.isHelperPackage(pi.packageName)) {
                                            // If the map holds no list for the tag the package is
                                            // not added, but the adapter is still refreshed.
                                            ArrayList<PackageItem> list = mPrivateHotAppMap.get(tag);
                                            if (list != null) {
                                                list.add(new PackageItem(HomeActivity.this, pi));
                                            }
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            mPrivateBaseAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };
    /**
     * Tracks the selected tab and toggles the private tab tutorial.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentTabsPosition = position;
            // Hides the drop bar so it never carries over to the other tab's layout.
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
            // Until the private tutorial has been shown, entering the private tab asks its handler
            // to open the tutorial after 500 ms, and returning to the clone tab asks it to hide.
            // Once the tutorial has been shown, neither message is sent.
            if (!AppPreferences.isPrivateTutorialShown() && mPrivateHandler != null) {
                if (position == TAB_PRIVATE_APP) {
                    mPrivateHandler.sendEmptyMessageDelayed(PrivateAppFragment.MSG_SHOW_TUTORIAL_DIALOG, 500);
                }
                if (position == TAB_CLONE_APP) {
                    mPrivateHandler.sendEmptyMessage(PrivateAppFragment.MSG_HIDE_TUTORIAL_DIALOG);
                }
            }
        }
    };

    /**
     * Adapter of the clone tab grid. removePlugin, createPluginShortcut and the receiver call
     * notifyDataSetChanged on it when the list or the enabled state changes.
     */
    public void setAdapter(BaseAdapter Adapter) {
        mBaseAdapter = Adapter;
    }

    /**
     * Adapter of the private tab grid, refreshed the same way when the private tab is current.
     */
    public void setPrivateAdapter(BaseAdapter Adapter) {
        mPrivateBaseAdapter = Adapter;
    }

    /**
     * Returns the cached fragment for a tab and creates it on first request. Only positions 0 and
     * 1 create a fragment, matching the count of two in the pager adapter.
     */
    private BasicFragment getFragment(int position) {
        BasicFragment fragment = mFragments.get(position);
        if (fragment == null) {
            switch (position) {
                case TAB_CLONE_APP:
                    fragment = new CloneAppFragment();
                    break;
                case TAB_PRIVATE_APP:
                    fragment = new PrivateAppFragment();
                    break;
            }
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shell.hook.runtime.guard.ActivityHook.attach(this);
        ShellStub.invoke();
        setContentView(R.layout.activity_home);
        Logger.debug(TAG, "onCreate");
        // key_first_launch_app is switched to false on the first start; nothing else is done with
        // it here.
        if (AppPreferences.getBoolean("key_first_launch_app", true)) {
            AppPreferences.putBoolean("key_first_launch_app", false);
        }

        // Runs before the layout is wired and may broadcast the launcher shortcut for this screen.
        createShortCut();

        // Reloads the app list through AppManager when AppRecommendationManager reports it is due.
        if (AppRecommendationManager.shouldUpdateAppList()) {
            AppManager.getInstance().reload();
        }

        mLayoutSetting = (RelativeLayout) findViewById(R.id.layout_setting);
        mLayoutSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingMenu();
            }
        });

        // The pager adapter creates tab fragments through getFragment. The tab strip then drives
        // page changes and reports them to mOnPageChangeListener.
        mAppClonePaperAdapter = new AppClonePaperAdapter(getSupportFragmentManager());

        mViewPaper = (ViewPager) findViewById(R.id.pager);
        mViewPaper.setAdapter(mAppClonePaperAdapter);

        mTabPageIndicator = (PagerSlidingTabStrip) findViewById(R.id.indicator);
        mTabPageIndicator.setViewPager(mViewPaper);
        mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);

        mLayoutAddshortcutAndDelete = (LinearLayout) findViewById(R.id.layout_add_shortcut_and_delete);
        mImgDeleteAppIcon = (ImageView) findViewById(R.id.img_delete_appicon);
        mLayoutAddshortcut = (ShortcutDropTarget) findViewById(R.id.layout_add_shortcut);
        // DragController and DragLayer each hold a reference to the other, so both links are set
        // here before any drag can start from the grids.
        mDragController = new DragController(this);
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mDragLayer.setDragController(mDragController);
        mDragController.setDragLayer(mDragLayer);

        // Because a data scheme is added, only intents whose data URI uses the package scheme
        // match this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CMX_ACTION_PACKAGE_ADDED");
        intentFilter.addAction("com.cmcm.doirplugin.PACKAGE_ADDED");
        intentFilter.addAction("com.cmcm.doirplugin.PACKAGE_REMOVED");
        intentFilter.addAction("plugin_installed without_cancel");
        intentFilter.addDataScheme("package");
        registerReceiver(mReceiver, intentFilter);

        // HK is treated as TW for both the configuration locale and the default locale, so the two
        // compare equal for that region.
        String locale = getResources().getConfiguration().locale.getCountry();
        if (locale.equals("HK")) {
            locale = "TW";
        }
        if (locale!=null && !locale.equals("")) {
            SharedPreferences pref = getApplicationContext().
                    getSharedPreferences("language_setting", Context.MODE_MULTI_PROCESS);
            String currentLanguage = pref.getString("current_language", "");
            String defaultCountry;
            if (Locale.getDefault().getCountry().equals("HK")) {
                defaultCountry = "TW";
            } else {
                defaultCountry = Locale.getDefault().getCountry();
            }
            String defaultLanguage = Locale.getDefault().getLanguage();
            String currentLocale = getResources().getConfiguration().locale.getLanguage();
            // The stored language is a code (EN, CN, TW, IN): the locale is mapped to one first.
            String localeCode = locale.equals("CN") || locale.equals("TW") ? locale
                    : locale.equals("IN") && currentLocale.equals("hi") ? "IN" : "EN";
            // Reapplies the saved language in two cases. First, no language is stored yet and the
            // configuration country differs from the default country, or for IN, the language
            // differs. Second, a stored code differs from the configuration's code. Example:
            // stored EN with country US gives code EN, so nothing happens. Stored CN with country
            // US gives code EN, so applyLocale runs.
            if ((currentLanguage.equals("") && (!defaultCountry.equals(locale)
                    || ((defaultCountry.equals("IN")) && !defaultLanguage.equals(currentLocale))))
                    || (!currentLanguage.equals("") && !currentLanguage.equals(localeCode))) {
                LanguageActivity.applyLocale(getApplicationContext(), true);
            }
        }

        // The upgrade check runs on a worker thread and posts the dialog back through mHandler.
        asynJudgeAndShowUpgradeDialog();
        ShellStub.invoke();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Does not call super, so no fragment state is saved.
    }

    /**
     * These setters only store references, so later changes made here are made to the caller's own
     * list, map, views and handler.
     */
    public void setHotAppList(ArrayList<PackageItem> list) {
        mHotAppList = list;
    }

    public void setPrivateHotAppMap(HashMap<String, ArrayList<PackageItem>> map) {
        mPrivateHotAppMap = map;
    }

    public void setMoreAppList(ArrayList<String> list) {
        mMoreAppList = list;
    }

    /**
     * Add-more row of the clone tab. Every path that ends a drag shows it again, but only while
     * the clone tab is current.
     */
    public void setLayoutAddMoreApp(RelativeLayout layout) {
        mLayoutAddMoreApp = layout;
    }

    public void setPrivateHandler(Handler handler) {
        mPrivateHandler = handler;
    }

    /**
     * Attaches the clone tab grid to the drag layer and makes a long press start a drag of the
     * pressed hot-list item.
     */
    public void setGridView(NonScrollableGridView gridView) {
        mGridApps = gridView;
        mDragLayer.setGridView(mGridApps);
        mGridApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the list size start no drag, but the press is still
                // consumed by returning true.
                if (mHotAppList != null && position < mHotAppList.size()) {
                    PackageItem selectedItem = mHotAppList.get(position);
                    // Each grid cell view must implement DragSource for this cast to succeed.
                    DragSource source = (DragSource) view;
                    mDragController.startDrag(view, source, selectedItem, DragController.DEFAULT_DRAG_ACTION);
                    // Remembered so the drag handler can make the cell visible again when the drag
                    // ends.
                    mDraggedView = view;
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("app_name", selectedItem.mPkgName);
                    map.put("click_type", "6");
                    map.put("action", "2");
                    map.put("icon_num", "0");
                    Statistics.logEvent("multiapplock_mainpage", map);
                }
                return true;
            }
        });
    }

    /**
     * Same wiring as setGridView for the private tab grid, with items taken from the tag map.
     */
    public void setPrivateGridView(NonScrollableGridView gridView) {
        mPrivateGridApps = gridView;
        mDragLayer.setGridView(mPrivateGridApps);
        mPrivateGridApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the number of tags in the map, and the item is
                // chosen by AppManager.getFirstEnabledItem. A null item starts no drag.
                if (mPrivateHotAppMap != null && position < mPrivateHotAppMap.size()) {
                    PackageItem selectedItem = AppManager.getInstance()
                            .getFirstEnabledItem(mPrivateHotAppMap, position);
                    if (selectedItem != null) {
                        DragSource source = (DragSource) view;
                        mDragController.startDrag(view, source, selectedItem, DragController.DEFAULT_DRAG_ACTION);
                        mDraggedView = view;
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("app_name", selectedItem.mPkgName);
                        map.put("click_type", "6");
                        map.put("action", "2");
                        map.put("icon_num", "0");
                        Statistics.logEvent("multiapplock_mainpage", map);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "HomeActivity-->onResume");

        //如果设置了显示此次的自托管插件，那么就会显示一个Dialog
        String mDisplayAssociateApp = AppPreferences.getString("key_display_associate_app", "");
        // The key is cleared before the checks, so each stored value leads to the dialog at most
        // once, even when the pair is not installed.
        if(!TextUtils.isEmpty(mDisplayAssociateApp)){
            AppPreferences.putString("key_display_associate_app", "");
            // pkgReplacements maps a package to its associated package. Both plugins must be
            // installed before the dialog and the associate's shortcut are shown.
            String mAssociateApp = AppManager.pkgReplacements.get(mDisplayAssociateApp);
            if(!TextUtils.isEmpty(mAssociateApp)
                    && PackageHelper.isPluginInstalled(mDisplayAssociateApp)
                    && PackageHelper.isPluginInstalled(mAssociateApp)){
                Intent associateDialogIntent = new Intent(this, AssociatedAppActivity.class);
                associateDialogIntent.putExtra(KEY_ORIGIN_APP, mDisplayAssociateApp);
                associateDialogIntent.putExtra(KEY_ASSOCIATE_APP, mAssociateApp);
                startActivity(associateDialogIntent);
                addAppShortcut(mAssociateApp);
            }
        }

        long now = System.currentTimeMillis();
        // 7 * 24 * 3600 * 1000L is 604,800,000 ms, seven days since the last feedback check. This
        // method does not update that time, so while it stays old the reset repeats on every
        // resume.
        if (now - AppPreferences.getFeedbackCheckedTime() > 7 * 24 * 3600 * 1000L) {
            AppPreferences.setFeedbackEnabled(false);
            com.cmcm.helper.LogHelper.clearExpiredLogs();
        }
        // At most once per 24 hours (86,400,000 ms): the time is stored first, then a profile
        // fetch task starts for every account of each app whose avatarState is 2.
        if (now - AppPreferences.getAvatarFetchTime() > 24 * 3600 * 1000L) {
            AppPreferences.setAvatarFetchTime(now);
            for (AppConfigInfo app : AppManager.getInstance().getAppList()) {
                if (app.avatarState == 2) {
                    for (String account : AccountHelper.getAccountNames(app.pkgName)) {
                        new ProfileFetchTask(app.pkgName, account).execute();
                    }
                }
            }
        }

        // Walks each package pair. If both are disabled, the first is marked so that a later
        // resume can pair them. If the first is enabled and marked, and the second is disabled but
        // installed on the device, the second's plugin is installed if missing and the second is
        // enabled. The mark is then cleared, and the first package is stored under
        // key_display_associate_app, which a later onResume turns into the dialog above.
        for (Map.Entry<String, String> entry : AppManager.pkgReplacements.entrySet()) {
            String firstPkg = entry.getKey();
            String secondPkg = entry.getValue();
            boolean firstEnabled = AppPreferences.isAppEnabled(firstPkg);
            boolean secondEnabled = AppPreferences.isAppEnabled(secondPkg);
            boolean hitPreEnableCondition = !firstEnabled && !secondEnabled;
            boolean hitInstallAssociatePluginCondition = firstEnabled
                    && !secondEnabled
                    && AppPreferences.isAssociate(firstPkg)
                    && PackageHelper.isPackageInstalled(secondPkg);
            if (hitPreEnableCondition) {
                Logger.debug(TAG, firstPkg + " and " + secondPkg
                        + "are not enabled, set handle associate to true");
                AppPreferences.setAssociate(firstPkg, true);
            } else if (hitInstallAssociatePluginCondition) {
                Logger.debug(TAG, "hit the install associate plugin condition, install " + secondPkg);
                //增加如果插件没有安装那么先安装插件， 然后在设置enable
                if(!PackageHelper.isPluginInstalled(secondPkg)){
                    PackageHelper.installPlugin(secondPkg);
                }
                AppPreferences.setAppEnabled(secondPkg, true);
                AppPreferences.setAssociate(firstPkg, false);
                AppPreferences.putString("key_display_associate_app", firstPkg);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentTabsPosition == TAB_PRIVATE_APP) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("app_name", mCurrentLaunchPackage);
            map.put("login_status", AppPreferences.isLockScreen() ? "2" : "1");
            Statistics.logEvent("multiapplock_private_tab_info", map);
            mCurrentLaunchPackage = "";
        }
    }

    public void setCurrentLaunchPackage(String packageName){
        mCurrentLaunchPackage = packageName;
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            boolean isputOk = resultIntent.getBooleanExtra("key_remove_confirm", false);
            boolean clearData = resultIntent.getBooleanExtra("key_clear_data", false);
            String packageName = resultIntent.getStringExtra("key_appclone_package_name");
            if (mAnimDeleteAppIcon != null) {
                mAnimDeleteAppIcon.cancel();
            }
            mImgDeleteAppIcon.setVisibility(View.GONE);
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
            if (mCurrentTabsPosition == TAB_CLONE_APP && mLayoutAddMoreApp != null) {
                mLayoutAddMoreApp.setVisibility(View.VISIBLE);
            }
            if (mDraggedView != null) {
                mDraggedView.setVisibility(View.VISIBLE);
                mDraggedView = null;
            }
            if (isputOk) {
                Logger.debug(TAG, "clear data = " + clearData);
                Logger.debug(TAG, "package = " + packageName);
                if (clearData) {
                    try {
                        // Data is cleared for user 0 before removePlugin removes the package. A
                        // RemoteException is logged and the removal still goes ahead.
                        SandboxPackageManager.getInstance().clearPackageData(packageName, 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                removePlugin(packageName);
            } else {
                Logger.debug(TAG, "remove plugin canceled");
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Enabled plugins need confirmation. A copy of the dragged icon jiggles above the delete
     * target while PluginRemoveActivity asks the user, and onActivityResult finishes the work.
     * Disabled plugins are removed at once and the drag UI is reset here.
     */
    public void confirmRemovePlugin(String packageName) {
        if (AppPreferences.isAppEnabled(packageName)) {
            mImgDeleteAppIcon.setVisibility(View.VISIBLE);
            // mDraggedView must still be set here, because its icon view is captured as a bitmap
            // for the jiggling copy.
            View imgAppIcon = mDraggedView.findViewById(R.id.img_app_icon);
            Bitmap iconBitmap = ImageLoader.captureView(imgAppIcon);
            mImgDeleteAppIcon.setImageBitmap(iconBitmap);
            // Placement: a 60 dp square anchored to the bottom, its left margin the delete icon's
            // screen x minus 18 dp, its bottom margin 55 dp. Example: with the delete icon at x =
            // 300 px on a 2x screen, the left margin is 300 − 36 = 264 px and the bottom margin is
            // 110 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayUtils.dpToPx(this, 60),
                    DisplayUtils.dpToPx(this, 60),
                    Gravity.BOTTOM
            );
            int[] location = new int[2];
            findViewById(R.id.layout_delete).
                    findViewById(R.id.img_delete).getLocationOnScreen(location);
            params.setMargins(location[0] - DisplayUtils.dpToPx(this, 18), 0, 0,
                    DisplayUtils.dpToPx(this, 55));
            mImgDeleteAppIcon.setLayoutParams(params);
            // Rotates between −4 and 4 degrees, 100 ms each way, reversing forever until
            // onActivityResult cancels it.
            mAnimDeleteAppIcon = new ObjectAnimator();
            mAnimDeleteAppIcon.setDuration(100);
            mAnimDeleteAppIcon.setRepeatMode(ValueAnimator.REVERSE);
            mAnimDeleteAppIcon.setRepeatCount(ValueAnimator.INFINITE);
            mAnimDeleteAppIcon.setPropertyName("rotation");
            mAnimDeleteAppIcon.setTarget(mImgDeleteAppIcon);
            mAnimDeleteAppIcon.setFloatValues(-4, 4);
            mAnimDeleteAppIcon.start();
            Intent intent = new Intent(this, PluginRemoveActivity.class);
            intent.putExtra("key_appclone_package_name", packageName);
            startActivityForResult(intent, 1);
        } else {
            removePlugin(packageName);
            if (mLayoutAddMoreApp != null && mCurrentTabsPosition == TAB_CLONE_APP) {
                mLayoutAddMoreApp.setVisibility(View.VISIBLE);
            }
            mLayoutAddshortcutAndDelete.setVisibility(View.GONE);
            if (mDraggedView != null) {
                mDraggedView.setVisibility(View.VISIBLE);
                mDraggedView = null;
            }
        }
    }

    /**
     * Disables and tears down a plugin: updates the visible list, sets its preference flags,
     * notifies the service and sandbox, removes its shortcut and logs the event.
     */
    public void removePlugin(String packageName) {
        Logger.debug(TAG, "remove plugin " + packageName);
        // On the clone tab the item leaves the grid list and returns to the more list. On the
        // private tab the map is left as it is and only the adapter refreshes.
        if (mCurrentTabsPosition == TAB_CLONE_APP) {
            removeAppFromPackageInfoList(mHotAppList, packageName);
            if (mBaseAdapter != null) {
                mBaseAdapter.notifyDataSetChanged();
            }
            if (mMoreAppList != null) {
                mMoreAppList.add(packageName);
            }
        }
        if (mCurrentTabsPosition == TAB_PRIVATE_APP) {
            if (mPrivateBaseAdapter != null) {
                mPrivateBaseAdapter.notifyDataSetChanged();
            }
        }
        // Runs before setAppEnabled(false) below, so the recommend count drops only for a plugin
        // that was not enabled, and never below 0.
        if (!AppPreferences.isAppEnabled(packageName)) {
            AppPreferences.setRecommendNum(Math.max(0, AppPreferences.getRecommendNum() - 1));
        }
        // The app is marked disabled, deleted and blacklisted together. createPluginShortcut
        // clears the deleted flag when the app is enabled again, but not the blacklist flag.
        AppPreferences.setAppEnabled(packageName, false);
        AppPreferences.setDeleted(packageName, true);
        AppPreferences.setBlacklisted(packageName, true);
        // The monitor service gets a different extra key for private apps and for clone apps.
        Intent intent = new Intent(this, SecondaryAccountService.class);
        if (AppManager.getInstance().isPrivateApp(packageName)) {
            intent.putExtra("remove_applock_monitor_target", packageName);
        } else {
            intent.putExtra("remove_app_monitor_target", packageName);
        }
        startService(intent);
        // Removes the package from the sandbox. A RemoteException is logged and the remaining
        // steps still run.
        try {
            SandboxPackageManager.getInstance().removePackage(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A clear broadcast, removal of the launcher shortcut and the statistics event follow.
        Intent clearIntent = new Intent("com.secondaccount.intent.action.ClearApp");
        clearIntent.putExtra("key_appclone_package_name", packageName);
        sendBroadcast(clearIntent);
        removeShortcut(packageName);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app_name", packageName);
        map.put("click_type", "4");
        map.put("action", "2");
        map.put("icon_num", "0");
        Statistics.logEvent("multiapplock_mainpage", map);
    }

    /**
     * Asks the launcher to remove the plugin's shortcut. It builds the same title and the same
     * target intent (LaunchDelegateActivity, MAIN, package extra) as addAppShortcut, so the
     * launcher can match them.
     */
    public void removeShortcut(String packageName) {
        Intent shortcutIntent = new Intent();
        shortcutIntent.setClassName(getPackageName(),
                LaunchDelegateActivity.class.getName());
        shortcutIntent.setAction("android.intent.action.MAIN");
        shortcutIntent.putExtra("key_appclone_package_name", packageName);
        Intent intent = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");
        String title = getString(R.string.app_shortcut_prefix) + SystemUtils.getAppLabel(packageName) + getString(R.string.app_shortcut_suffix);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra("duplicate", true);
        getBaseContext().sendBroadcast(intent);
    }

    /**
     * Entry point for MSG_DRAG_STARTED and MSG_DRAG_ENDED messages.
     */
    public Handler getDragHandler() {
        return mDragHandler;
    }

    public void createPluginShortcut(String packageName) {
        Logger.debug(TAG, "create plugin shortcut" + packageName);
        // Set first so that the next addAppShortcut, whether now or after install, shows its
        // success toast once.
        AppPreferences.setToastNeeded(true);

        // A disabled app is enabled and undeleted, and its plugin is installed when missing. The
        // shortcut is not added yet but flagged, and the receiver adds it when the install
        // broadcast arrives. An app that is already enabled gets its shortcut immediately.
        if (!AppPreferences.isAppEnabled(packageName)) {
            AppPreferences.setAppEnabled(packageName, true);
            if (mCurrentTabsPosition == TAB_CLONE_APP && mBaseAdapter != null) {
                mBaseAdapter.notifyDataSetChanged();
            }
            if (mCurrentTabsPosition == TAB_PRIVATE_APP && mPrivateBaseAdapter != null) {
                mPrivateBaseAdapter.notifyDataSetChanged();
            }

            if (AppPreferences.isDeleted(packageName)) {
                AppPreferences.setDeleted(packageName, false);
            }
            if (!PackageHelper.isPluginInstalled(packageName)) {
                PackageHelper.installPlugin(packageName);
            }

            AppPreferences.setNeedInstallAppShortcut(packageName, true);

            // Registers the package with the monitor service.
            startServiceForAppMonitor(packageName);
        } else {
            Logger.debug(TAG, "add app shortcut for " + packageName + " immediately by user.");
            addAppShortcut(packageName);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("app_name", packageName);
        map.put("click_type", "5");
        map.put("action", "2");
        map.put("icon_num", "0");
        Statistics.logEvent("multiapplock_mainpage", map);
    }

    /**
     * Removes the last item whose package matches. At most one item goes per call, and a null list
     * is ignored.
     */
    private void removeAppFromPackageInfoList(
            List<PackageItem> list, String packageName) {
        PackageItem itemForRemove = null;
        if (list != null) {
            for (PackageItem item : list) {
                if (item.mPkgName.equals(packageName)) {
                    itemForRemove = item;
                }
            }
        }
        if (itemForRemove != null) {
            list.remove(itemForRemove);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Builds the settings popup; every item shares one click listener that routes on the view id.
     */
    private void showSettingMenu() {
        List<QuestionPopup.MenuItem> menu = new ArrayList<QuestionPopup.MenuItem>();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // View ids are the MenuItem ids given below, 0 to 4.
                switch (v.getId()) {
                    case 0:
                        intent = new Intent(HomeActivity.this, SettingActivity.class);
                        break;
                    case 1:
                        intent = new Intent(HomeActivity.this, SuggestionFeedbackActivity.class);
                        break;
                    case 2:
                        intent = new Intent(HomeActivity.this, FAQActivity.class);
                        break;
                    case 3:
                        // Item 3 opens the security question screen in reset mode only when a
                        // question is set; otherwise nothing starts and the popup just closes.
                        if (AppPreferences.isSafeQuestionSet()) {
                            intent = new Intent(HomeActivity.this, AppLockSafeQuestionActivity.class);
                            intent.putExtra("title", getString(R.string.al_change_security_question));
                            intent.putExtra("password_reset", true);
                        }
                        break;
                    case 4:
                        intent = new Intent(HomeActivity.this, AboutActivity.class);
                        break;
                }

                // The finally block closes the popup whether or not startActivity throws; the
                // exception itself is passed on.
                try {
                    if (null != intent) {
                        startActivity(intent);
                    }
                } catch (Throwable e) {
                    throw e;
                } finally {
                    QuestionPopup.dismiss();
                }
            }
        };
        menu.add(new QuestionPopup.MenuItem(0, getString(R.string.menu_Setting), listener));
        menu.add(new QuestionPopup.MenuItem(1, getString(R.string.menu_feedback), listener));
        menu.add(new QuestionPopup.MenuItem(2, getString(R.string.menu_faq), listener));
        // The forgot password item appears only while the private tab is current.
        if (mCurrentTabsPosition == TAB_PRIVATE_APP) {
            menu.add(new QuestionPopup.MenuItem(3, getString(R.string.menu_forgot_password), listener));
        }
        menu.add(new QuestionPopup.MenuItem(4, getString(R.string.menu_about), listener));
        QuestionPopup.show(mLayoutSetting
                , menu);
    }

    /**
     * Broadcasts the launcher shortcut for this screen in two cases. The first is a version change
     * on a launcher matched by isNeedShortcut. The second covers any other authority, or none,
     * except the second substring pair tested in isNeedShortcut: the added flag must be unset and
     * the launcher favorites must hold no shortcut with this app's title.
     */
    private void createShortCut() {
        String authority = getAuthorityFromPermission(getApplicationContext());
        if (isNeedShortcut(authority)) {
            addShortcut();
        } else if ((authority == null || !authority.contains("huawei") || !authority.contains("launcher"))
                && !AppPreferences.isLauncherShortcutAdded()
                && !hasInstallShortcut(authority)) {
            addShortcut();
        }
    }

    /**
     * Stores the current version name on every call. It returns true only when the authority
     * matches one of its two launcher substring pairs, and a previous version was stored that
     * differs. Example: stored name A, current name B, with a matching authority gives true. A
     * fresh install has an empty stored name and gives false.
     */
    private boolean isNeedShortcut(String authority) {
        String version = "";
        String oldVersion = AppPreferences.getAppVersionName();
        try {
            version = getApplicationContext().getPackageManager()
                    .getPackageInfo(SystemUtils.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppPreferences.setAppVersionName(version);

        return authority != null
                && (authority.contains("sec") && authority.contains("launcher")
                || authority.contains("huawei") && authority.contains("launcher"))
                && !version.equals(oldVersion) && !oldVersion.equals("");
    }

    /**
     * Sends an INSTALL_SHORTCUT broadcast that opens this activity, with duplicate set to false,
     * and records that it was sent. The flag does not confirm that the launcher accepted it.
     */
    private void addShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClass(this, HomeActivity.class);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        shortcut.putExtra("duplicate", false);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(getApplicationContext(),
                        R.drawable.main_icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                iconRes);
        sendBroadcast(shortcut);
        AppPreferences.setLauncherShortcutAdded(true);
    }

    /**
     * Chooses the favorites URI: the given authority, or without one a default picked by SDK level
     * (below 8, below 19, otherwise). It then checks for a row titled with either app name.
     */
    private boolean hasInstallShortcut(String authority) {
        String uriStr;
        if (authority == null) {
            if (getSystemVersion() < 8) {
                uriStr = "content://com.android.launcher.settings/favorites?notify=true";
            } else if (getSystemVersion() < 19) {
                uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                uriStr = "content://com.android.launcher3.settings/favorites?notify=true";
            }
        } else {
            uriStr = "content://" + authority + "/favorites?notify=true";
        }
        // 内容提供者，就相当于一个数据库吧
        final ContentResolver resolver = getContentResolver();
        Cursor cursor;
        Cursor cur;
        boolean result = false;
        // If either query throws, this is read as lacking access: the shortcut is treated as
        // present and the flag is set, so later starts skip the check.
        try {
            cursor = resolver.query(Uri.parse(uriStr), null, "title=?",
                    new String[]{"2Face"}, null);
            cur = resolver.query(Uri.parse(uriStr), null, "title=?",
                    new String[]{"开小号"}, null);// EN:2Face	CN:开小号
        } catch (Exception e) {// 如果发生错误说明无权访问
            e.printStackTrace();
            AppPreferences.setLauncherShortcutAdded(true);
            return true;
        }
        // True when either query returned at least one row; otherwise false.
        if ((cursor != null && cursor.moveToFirst()) || (cur != null && cur.moveToFirst()) ){
            cursor.close();
            cur.close();
            result = true;
        }
        return result;
    }

    /**
     * Scans every installed package's content providers in the order the package manager returns
     * them. It returns the authority of the first provider whose read permission contains both
     * launcher and READ_SETTINGS, or null when none matches.
     */
    public static String getAuthorityFromPermission(Context context) {
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packInfos != null) {
            for (PackageInfo info : packInfos) {
                if (info != null) {
                    ProviderInfo[] provider = info.providers;
                    if (provider != null) {
                        for (ProviderInfo pro : provider) {
                            if (pro != null) {
                                String str = pro.readPermission;
                                if (str != null && str.contains("launcher") && str.contains("READ_SETTINGS")) {
                                    return pro.authority;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * SDK level, used to choose the default launcher favorites URI.
     */
    private static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Asks SecondaryAccountService to start monitoring the package.
     */
    private void startServiceForAppMonitor(String target) {
        Intent intent = new Intent(this, SecondaryAccountService.class);
        intent.putExtra("add_app_monitor_target", target);
        startService(intent);
    }

    /**
     * Same request as startServiceForAppMonitor, under the app lock monitor key.
     */
    private void startServiceForAppLockMonitor(String target) {
        Intent intent = new Intent(this, SecondaryAccountService.class);
        intent.putExtra("add_applock_monitor_target", target);
        startService(intent);
    }


    /**
     * Decides on a worker thread whether the upgrade dialog is due, then posts the showing to
     * mHandler so the dialog is created on the UI thread.
     */
    private void asynJudgeAndShowUpgradeDialog() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final UpgradeDialogWrapper instance = UpgradeDialogWrapper.getInstance();
                if (instance.shouldShowUpgradeDialog()) {
                    //NOTE: the method called in handler should be called in UI thread
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            instance.showUpgradeDialog(HomeActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Installs a launcher shortcut that opens LaunchDelegateActivity with the package extra.
     * Private apps get no shortcut; an empty name is not checked as private and goes on. Being
     * static, it uses the application context and is called from the receiver, from onResume and
     * from createPluginShortcut.
     */
    public static void addAppShortcut(String packageName) {
        Logger.debug(TAG,"add shortcut for " + packageName);
        if (!TextUtils.isEmpty(packageName) && AppManager.getInstance().isPrivateApp(packageName)) {
            return;
        }
        final Context context = SystemUtils.getAppContext();
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("key_appclone_package_name", packageName);
        shortcutIntent.setClassName(CMApplication.getAppContext().getPackageName(),
                LaunchDelegateActivity.class.getName());

        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        // The title must stay in step with removeShortcut, which builds the same string to remove
        // the shortcut.
        String title = context.getString(R.string.app_shortcut_prefix) + SystemUtils.getAppLabel(packageName)
                + context.getString(R.string.app_shortcut_suffix);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        Bitmap icon = generatorShortcutIcon(SystemUtils.getAppIcon(packageName));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        intent.putExtra("duplicate", false);
        context.sendBroadcast(intent);
        // The toast appears at most once per setToastNeeded(true), since the flag is cleared after
        // showing.
        if (AppPreferences.isToastNeeded()) {
            Toast.makeText(context, R.string.app_shortcut_create_success, Toast.LENGTH_SHORT).show();
            AppPreferences.setToastNeeded(false);
        }
        // Tells the service about the new shortcut, then marks it installed and clears the pending
        // flag so later install broadcasts do not add it again.
        Intent mIntent = new Intent(context, SecondaryAccountService.class);
        mIntent.putExtra("shortcut_added", packageName);
        context.startService(mIntent);
        AppPreferences.setInstallAppShortcut(packageName, true);
        AppPreferences.setNeedInstallAppShortcut(packageName, false);
    }

    /**
     * Composes the shortcut bitmap in three layers on a square of the system app icon size. A
     * white background is inset by 2 px. The app icon is inset by 20 px; for a LayerDrawable every
     * layer is drawn in the same spot. A locale frame is stretched over the whole square.
     */
    private static Bitmap generatorShortcutIcon(Drawable icon) {
        int size = (int) SystemUtils.getAppContext().getResources().getDimension(android.R.dimen.app_icon_size);
        Bitmap resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(resultBitmap);

        Paint mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);

        Bitmap backgroundBitmap = ((BitmapDrawable) SystemUtils.getAppContext().getResources()
                .getDrawable(R.drawable.frame_bg_white)).getBitmap();
        canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, backgroundBitmap.getWidth(), backgroundBitmap
                .getHeight()), new Rect(2, 2, size - 2, size - 2), mPaint);

        // Example: with an icon size of 144 px the background spans 2 to 142 and the icon 20 to
        // 124 on both axes, 104 px across. A smaller size leaves less room for the icon, since the
        // padding is fixed in pixels.
        int padding = 20;

        if (icon instanceof LayerDrawable) {
            LayerDrawable iconLayer = (LayerDrawable) icon;
            for (int i = 0; i < iconLayer.getNumberOfLayers(); i++) {
                // Each layer, like the single icon below, must be a BitmapDrawable for the cast to
                // succeed.
                Bitmap iconBitmap = ((BitmapDrawable) iconLayer.getDrawable(i)).getBitmap();
                canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap
                        .getHeight()), new Rect(padding, padding, size - padding, size - padding), mPaint);
            }
        } else {
            Bitmap iconBitmap = ((BitmapDrawable) icon).getBitmap();
            canvas.drawBitmap(iconBitmap, new Rect(0, 0, iconBitmap.getWidth(), iconBitmap
                    .getHeight()), new Rect(padding, padding, size - padding, size - padding), mPaint);
        }

        // The frame is chosen by the configuration country, or by the default locale's country
        // when that is empty. Only CN selects frame_cn; every other country gets frame_en.
        String country = SystemUtils.getAppContext().getResources().getConfiguration().locale.getCountry();
        BitmapDrawable frameDrawable;
        if (country == null || country.equals("")) {
            country = Locale.getDefault().getCountry();
        }
        if (country.equals("CN")) {
            frameDrawable = (BitmapDrawable) SystemUtils.getAppContext().getResources().getDrawable(R.drawable.frame_cn);
        } else {
            frameDrawable = (BitmapDrawable) SystemUtils.getAppContext().getResources().getDrawable(R.drawable.frame_en);
        }
        Bitmap frameBitmap = frameDrawable.getBitmap();
        canvas.drawBitmap(frameBitmap, new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()), new Rect(0, 0, size, size), mPaint);

        return resultBitmap;
    }

    /**
     * Pager adapter for the two tabs. Icons and titles come from index-aligned arrays, and
     * fragments come from getFragment's cache.
     */
    private class AppClonePaperAdapter extends FragmentStatePagerAdapter
            implements PagerSlidingTabStrip.IconTabProvider {

        public AppClonePaperAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return getFragment(arg0);
        }

        @Override
        public int getCount() {
            // The tab count comes from the icon array, so APPCLONE_TAB_TITLE must be at least as
            // long.
            return APPCLONE_TAB_ICON.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return APPCLONE_TAB_TITLE[position];
        }

        @Override
        public int getPageIconResId(int arg0) {
            return APPCLONE_TAB_ICON[arg0];
        }
    }

}
