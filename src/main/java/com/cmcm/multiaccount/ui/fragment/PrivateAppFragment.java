/*
 * Shows a grid of private-app categories (browser, camera, album), each linked to the installed
 * apps that AppManager's private app list assigns to that category. Tapping a cell does one of
 * three things: it launches the category's first enabled app, offers a choice dialog, or shows a
 * tooltip when the category has no apps. initAppData builds the category map on a background
 * thread, and refreshAppGrid redraws the grid on the main thread through mHandler. HomeActivity
 * receives the adapter, grid, tutorial handler and map. Once the first-run tutorial is flagged as
 * shown, a pattern lock view covers the grid on resume and on screen-on. Two receivers registered
 * in onCreate track screen state and browser package installs and removals.
 */
package com.cmcm.multiaccount.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.ui.activity.AppLockSafeQuestionActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.view.AppLockScreenView;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.TutorialGuides;
import com.cmcm.multiaccount.ui.widget.dialog.CommonDialog;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.ResourceHelper;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.multiaccount.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.g86bfd.r04b033e.R;

public class PrivateAppFragment extends BasicFragment {
    /**
     * Request code for AppLockSafeQuestionActivity; onActivityResult only reacts to this code.
     */
    private static final int CODE_INIT_SAFE_QUESTION = 6;

    /**
     * Message codes handled by `handler`, which initView passes to HomeActivity so that the host
     * can start or stop the tutorial.
     */
    public static final int MSG_SHOW_TUTORIAL_DIALOG = 3;
    public static final int MSG_HIDE_TUTORIAL_DIALOG = 4;

    private View mRootView;

    private NonScrollableGridView mGridPrivateApps;

    private PrivateAppGridAdapter mPkgAdapter;
    /**
     * Posts refreshAppGrid work from the loader thread to the looper of the thread that built the
     * fragment.
     */
    public Handler mHandler = new Handler();

    private ArrayList<PackageItem> mPrivateBrowserList;
    private ArrayList<PackageItem> mPrivateCameraList;
    private ArrayList<PackageItem> mPrivateAlbumList;

    /**
     * Keys are category tags and values are the same list objects as the three fields above, so
     * adding to mPrivateBrowserList also changes the map's entry. Grid positions are resolved
     * against this map by index through AppManager, in getPrivateAppTags order.
     */
    private HashMap<String, ArrayList<PackageItem>> mPrivateHotAppMap;
    /**
     * Index of the last tapped grid cell; it is -1 until the first tap, and launchClonePrivateApp
     * does nothing while it is -1.
     */
    public int mCurrentItemPosition = -1;

    /**
     * Row pre-checked in the selection dialog; clicks update it and it is kept between dialogs.
     */
    private int mDefaultCheckedItem = 0;
    private View mToturialBg;
    private TutorialGuides.Builder mBuilder = null;
    private TutorialGuides.Builder mNoPrivateAppBuilder = null;

    /**
     * Tutorial page counter: pages 0 and 1 are anchored text tips, and page 2 is the final
     * custom-layout page.
     */
    private int mTutorialShowPages = 0;

    private CommonDialog mShowPrivateAppsDialog = null;

    private AppLockScreenView mAppLockScreenView;

    /**
     * Set when safe-question setup has just succeeded, so the onResume that follows the return
     * from that activity skips the lock screen; onPause clears it again.
     */
    private boolean mFormHomeResetPassword = false;

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TUTORIAL_DIALOG:
                    // Restarts the tutorial sequence from the first page.
                    mTutorialShowPages = 0;
                    firstShowTutorialGuides();
                    break;
                case MSG_HIDE_TUTORIAL_DIALOG:
                    closeTutorialDialog();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen on/off drives the lock screen and tutorial; see mReceiver.
        IntentFilter screenOnOffFilter = new IntentFilter();
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, screenOnOffFilter);

        // Package broadcasts carry a package: URI as data, so the filter needs this data scheme to
        // match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the two receivers registered on mContext in onCreate.
        mContext.unregisterReceiver(mReceiver);
        mContext.unregisterReceiver(mPackageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initAppData, because the loader thread ends in refreshAppGrid,
        // which notifies the adapter that initView creates.
        mRootView = inflater.inflate(R.layout.fragment_private_app, null);
        initView();
        initAppData();
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void showAppLockScreenView() {
        // With the lock disabled, this falls back to hiding the lock view so the grid is visible.
        if (!AppPreferences.isLockScreen()) {
            hideAppLockScreenView();
            return;
        }
        mToturialBg.setVisibility(View.GONE);

        mAppLockScreenView.prepare();

        // If no pattern is stored or no safe question is set, the view goes into its reset state
        // on a white background; otherwise it shows the normal unlock state.
        if (TextUtils.isEmpty(AppPreferences.getLockPattern()) || !AppPreferences.isSafeQuestionSet()) {
            mAppLockScreenView.setIsWhiteBackground(true);
            mAppLockScreenView.setResetStatus(true);
        } else {
            mAppLockScreenView.setIsWhiteBackground(false);
            mAppLockScreenView.setResetStatus(false);
        }
        mAppLockScreenView.setVisibility(View.VISIBLE);
        // The grid is hidden while locked so its cells can't be tapped behind the lock view.
        mGridPrivateApps.setVisibility(View.GONE);
    }

    private void hideAppLockScreenView() {
        mToturialBg.setVisibility(View.GONE);

        // release pairs with the prepare call in showAppLockScreenView.
        mAppLockScreenView.release();
        mAppLockScreenView.setVisibility(View.GONE);
        mGridPrivateApps.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        mToturialBg.setVisibility(View.GONE);

        // Redraws cells so they pick up enabled-app and badge state that may have changed in
        // AppPreferences while the fragment was away.
        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }

        // The lock appears only after the tutorial is done, and not right after returning from
        // safe-question setup.
        if (!mFormHomeResetPassword) {
            if (AppPreferences.isPrivateTutorialShown()) {
                showAppLockScreenView();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The skip flag is consumed once, so the next resume locks again.
        mFormHomeResetPassword = false;
        AppPreferences.setPrivateSpaceVisible(false);
        // Pop-ups are dismissed so they don't stay over a paused fragment.
        closeShowPrivateAppsDialog();
        closeTutorialDialog();

        if (mNoPrivateAppBuilder != null) {
            mNoPrivateAppBuilder.dismiss();
        }
    }

    private void showPrivateAppsListDialog() {
        // No choice dialog is shown over the lock screen.
        if (mAppLockScreenView.getVisibility() == View.VISIBLE) {
            return;
        }
        final ArrayList<PackageItem> list = AppManager.getInstance().getPackageItems(mPrivateHotAppMap, mCurrentItemPosition);
        // Nothing happens before the tutorial has been flagged as shown.
        if ((list == null) || (!AppPreferences.isPrivateTutorialShown())) {
            return;
        }
        // The action depends on the size of the tapped category's list: 0 shows the tooltip, 1
        // launches the app directly, and 2 or more opens a single-choice dialog.
        if (list.size() == 0) {
            showNoPrivateAppToast();
        } else if (list.size() == 1) {
            PackageItem item = list.get(0);
            launchClonePrivateApp(item);
        } else {
            final PrivateAppSelectAdapter adapter;
            // The tag is looked up by the same position index used for the map, so the title names
            // the tapped category.
            String privateTag = AppManager.getInstance().getPrivateAppTags().get(mCurrentItemPosition);

            mShowPrivateAppsDialog = CommonDialog.newCommonDialog(mActivity);
            mShowPrivateAppsDialog.setTitleText(String.format(getString(R.string.appclone_check_private_app_title), getPrivateAppName(privateTag)));
            mShowPrivateAppsDialog.isHostAlive();
            mShowPrivateAppsDialog.setRightButtonText(R.string.appclone_dialog_ok);

            if (list.size() != 0) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View customView = inflater.inflate(R.layout.dialog_single_choice_layout, null);
                mShowPrivateAppsDialog.setCustomContent(customView);
                ListView listView = (ListView) customView.findViewById(R.id.listView);
                adapter = new PrivateAppSelectAdapter(mContext, list);
                // mDefaultCheckedItem persists across dialogs. If a later list is shorter than the
                // saved index, the first item is pre-checked instead.
                if (mDefaultCheckedItem >= list.size()) mDefaultCheckedItem = 0;
                adapter.setCheckedPosition(mDefaultCheckedItem);
                listView.setAdapter(adapter);

                listView.setVerticalScrollBarEnabled(false);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The click stores the choice for the OK button and as the default for the
                        // next dialog.
                        mDefaultCheckedItem = position;
                        adapter.setCheckedPosition(position);
                    }
                });

                // Caps the list at three 45dp rows so longer lists scroll; at a density of 2, for
                // example, that is 90px × 3 = 270px.
                if (list.size() > 3) {
                    listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(mContext, 45.0F) * 3));
                }
            }

            mShowPrivateAppsDialog.setRightButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeShowPrivateAppsDialog();
                    if (list.size() != 0) {
                        // mDefaultCheckedItem is within range here because of the earlier clamp,
                        // and clicks only set valid positions.
                        PackageItem item = list.get(mDefaultCheckedItem);
                        launchClonePrivateApp(item);
                    }
                }
            });

            mShowPrivateAppsDialog.show();
        }
    }

    private void closeShowPrivateAppsDialog() {
        // The field is nulled after dismissing, so repeated calls from onPause do nothing.
        if ((mShowPrivateAppsDialog != null) && (mShowPrivateAppsDialog.isShowing())) {
            mShowPrivateAppsDialog.dismiss();
            mShowPrivateAppsDialog = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled; a cancelled setup leaves the lock view as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CODE_INIT_SAFE_QUESTION:

                    // When the safe question is now set, the pending reset is cleared, the next
                    // onResume is told to skip locking, and the grid is revealed; otherwise the
                    // lock view is shown again.
                    if (AppPreferences.isSafeQuestionSet()) {
                        AppPreferences.setResetPasswordPending(false);
                        mFormHomeResetPassword = true;
                        hideAppLockScreenView();
                    } else {
                        showAppLockScreenView();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView() {
        if (mRootView != null) {
            mGridPrivateApps = (NonScrollableGridView) mRootView.findViewById(R.id.grid_private_app);
            mPkgAdapter = new PrivateAppGridAdapter();
            mGridPrivateApps.setAdapter(mPkgAdapter);
            // The host keeps these references so it can refresh the grid and send
            // MSG_SHOW/HIDE_TUTORIAL_DIALOG to this fragment.
            if ((mActivity != null) && (mActivity instanceof HomeActivity)) {
                ((HomeActivity) mActivity).setPrivateAdapter(mPkgAdapter);
                ((HomeActivity) mActivity).setPrivateGridView(mGridPrivateApps);
                ((HomeActivity) mActivity).setPrivateHandler(handler);
            }
            mGridPrivateApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Cells at or past the number of categories are padding (see getCount) and
                    // ignore taps.
                    if (position < mPrivateHotAppMap.size()) {
                        mCurrentItemPosition = position;

                        // If the category has an enabled app, that app is launched right away;
                        // otherwise the user chooses among the category's installed apps.
                        PackageItem item = AppManager.getInstance().getFirstEnabledItem(mPrivateHotAppMap, position);
                        if (item == null) {
                            showPrivateAppsListDialog();
                        } else {
                            launchClonePrivateApp(item);
                        }
                    }
                }
            });

            mToturialBg = mRootView.findViewById(R.id.tutorial_bg);

            mAppLockScreenView = (AppLockScreenView) mRootView.findViewById(R.id.appLockScreenView);
            mAppLockScreenView.setOnUnlockListener(mOnUnlockListener);
        }
    }

    private void launchClonePrivateApp(PackageItem item) {
        // Requires a tapped cell, so launches before the first grid tap are ignored.
        if (mCurrentItemPosition == -1) return;

        if (null != item) {
            final String pkgName = item.mPkgName;

            // For an enabled app, a jump flag is stored, the host is told which package is
            // launching, and the app is started and marked activated. For an app that is not
            // enabled, PluginInstallActivity opens with the package name and a private-app flag.
            if (AppPreferences.isAppEnabled(pkgName)) {
                AppPreferences.putBoolean("key_jump_from_home_activity", true);

                if ((mActivity != null) && (mActivity instanceof HomeActivity)) {
                    ((HomeActivity) mActivity).setCurrentLaunchPackage(pkgName);
                }

                PackageHelper.launch(pkgName, null, true, 1);

                if (!AppPreferences.isSecondAccountActivated(pkgName)) {
                    AppPreferences.setSecondAccountActivated(pkgName, true);
                }

            } else {
                final Intent intent = new Intent(mContext, PluginInstallActivity.class);
                intent.putExtra("key_appclone_package_name", item.mPkgName);
                intent.putExtra("extra_private_app", true);
                startActivity(intent);
            }

            // Any launch attempt clears the app's new mark.
            if (AppPreferences.isNewApp(item.mPkgName)) {
                AppPreferences.setNewApp(item.mPkgName, false);
            }

            // The package is registered with the app-lock monitor service on both paths.
            startServiceForAppLockMonitor(item.mPkgName);
        }
    }

    /**
     * Position 0 gives the browser tip and 1 the photo tip; any other position, including final
     * page 2, returns the initial value.
     */
    private String getTutorialInfo(int position) {
        String info = "'";

        switch (position) {
            case 0:
                info = getString(R.string.appclone_private_guide_browser);
                break;
            case 1:
                info = getString(R.string.appclone_private_guide_photo);
                break;
        }

        return info;
    }

    private void closeTutorialDialog() {
        // The counter is parked at the final page index, and the dialog is dropped;
        // MSG_SHOW_TUTORIAL_DIALOG and screen-on reset the counter to 0 before the next run.
        mTutorialShowPages = 2;
        if (mBuilder != null) {
            mBuilder.dismiss();
            mBuilder = null;
        }
    }

    /**
     * Page 0 anchors on the first cell, while pages 1 and 2 both anchor on the second cell; the
     * result is null when the grid has no such child laid out or the position is unknown.
     */
    private View getShowAnchorView(int position) {
        View childView = null;

        if (mGridPrivateApps != null) {
            switch (position) {
                case 0:
                    childView = mGridPrivateApps.getChildAt(0);
                    break;
                case 1:
                    childView = mGridPrivateApps.getChildAt(1);
                    break;
                case 2:
                    childView = mGridPrivateApps.getChildAt(1);
                    break;

                default:
                    break;
            }
        }
        return childView;
    }

    private void showNoPrivateAppToast() {
        if ((mGridPrivateApps == null) || (mActivity == null)) {
            return;
        }

        TutorialGuides.Builder privateAppToast;
        // The builder is stored before the anchor checks, so onPause can call dismiss on a builder
        // that was never shown.
        mNoPrivateAppBuilder = privateAppToast = new TutorialGuides.Builder(mActivity);

        View childView = mGridPrivateApps.getChildAt(0);
        if (null == childView) {
            return;
        }

        childView = childView.findViewById(R.id.txt_app_name);
        if (null == childView) {
            return;
        }

        // Window coordinates let the tooltip sit under the cell's name label.
        RectF target = ViewUtils.getWindowBounds(childView);

        privateAppToast.setAnchor(childView, target);

        privateAppToast.setMaxWidth((float) DisplayUtils.dpToPx(mContext, 200.0F));

        String msg = ResourceHelper.getString(R.string.appclone_no_private_app_toast);

        privateAppToast.setText(msg).setGravity(Gravity.BOTTOM).build().show();
    }

    /**
     * 第一次隐私空间，显示guide参考
     */
    private void firstShowTutorialGuides() {
        // Each call shows a single page, and that page's shown-listener advances the counter and
        // calls this method again, chaining pages 0, 1 and 2.
        if (AppPreferences.isPrivateTutorialShown()) return;
        if ((mGridPrivateApps == null) || (mTutorialShowPages > 2)) {
            return;
        }
        int i = mTutorialShowPages;
        final View childView = getShowAnchorView(i);
        final String msg = getTutorialInfo(i);

        try {
            mBuilder = new TutorialGuides.Builder(mActivity);

            // The final page uses the view_tutorial layout without an arrow and is shifted up 20;
            // earlier pages are text tips up to 176dp wide that close on touch.
            if (mTutorialShowPages == 2) {
                mBuilder.setShowArrow(false);
                mBuilder.setCustomView(R.layout.view_tutorial, -1);
                mBuilder.setOffsetY(-20.0F);
            } else {
                mBuilder.setMaxWidth((float) DisplayUtils.dpToPx(mContext, 176.0F));
                mBuilder.setDismissOnTouch(true);
            }

            // With no anchor cell, nothing is shown and the chain stops without flagging the
            // tutorial as shown.
            if (childView != null) {
                View anchorView = childView.findViewById(R.id.txt_app_name);
                if (anchorView == null) return;

                RectF target = ViewUtils.getWindowBounds(anchorView);

                mBuilder.setAnchor(anchorView, target);

                mBuilder.setListener(new TutorialGuides.OnGuideShownListener() {
                    @Override
                    public void onGuideShown(TutorialGuides tutorialGuides) {
                        // With a single category, page 1 is skipped: 0 goes to 2, and after page 2
                        // the counter reaches 4. Once the counter passes 2, the tutorial is
                        // flagged as shown and the lock view appears.
                        mTutorialShowPages++;
                        if (mPrivateHotAppMap.size() == 1) mTutorialShowPages++;

                        if (mTutorialShowPages <= 2) {
                            firstShowTutorialGuides();
                        } else {
                            AppPreferences.setPrivateTutorialShown(true);
                            showAppLockScreenView();
                        }
                    }
                });

                // The dim background is hidden again by the show and hide methods of the lock view
                // and by onResume.
                mToturialBg.setVisibility(View.VISIBLE);
                mBuilder.setText(msg).setGravity(Gravity.BOTTOM).build().show();
            }

        } catch (Exception e) {
            // Any failure while building the guide is printed, and the chain stops there.
            e.printStackTrace();
        }
    }

    private void initAppData() {
        // The existing map object is cleared rather than replaced, so the reference HomeActivity
        // holds still points at live data.
        if (mPrivateHotAppMap == null) {
            mPrivateHotAppMap = new HashMap<String, ArrayList<PackageItem>>();
        } else {
            if (mPrivateHotAppMap.size() > 0) mPrivateHotAppMap.clear();
        }
        // Package enumeration runs off the main thread, and the grid refresh is posted back
        // through refreshAppGrid; exceptions are dropped silently, which skips that refresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PackageInfo> packages = PackageHelper.getInstalledPackages();
                    Map<String, PackageInfo> packagesMap = new HashMap<String, PackageInfo>();
                    // Installed packages are indexed by name; a null result becomes an empty list,
                    // so no configured app matches.
                    if (packages != null) {
                        for (PackageInfo info : packages) {
                            packagesMap.put(info.packageName, info);
                        }
                    } else {
                        packages = new ArrayList<PackageInfo>();
                    }

                    AppManager am = AppManager.getInstance();
                    mPrivateBrowserList = new ArrayList<PackageItem>();
                    mPrivateCameraList = new ArrayList<PackageItem>();
                    mPrivateAlbumList = new ArrayList<PackageItem>();

                    // A configured app counts only if it is not a helper package,
                    // isPackageInstalled is true, and it appears in the index. Each counted app is
                    // registered with the lock monitor, even if its tag matches none of the three
                    // categories.
                    for (AppConfigInfo appConfig : AppManager.getInstance().getPrivateAppList()) {
                        if (AppManager.isHelperPackage(appConfig.pkgName)) continue;
                        if (PackageHelper.isPackageInstalled(appConfig.pkgName)) {
                            PackageInfo packageInfo = packagesMap.get(appConfig.pkgName);
                            if (packageInfo != null) {
                                PackageItem packageItem = new PackageItem(mContext, packageInfo);
                                if ("Private_Browser".equals(appConfig.appTag)) {
                                    mPrivateBrowserList.add(packageItem);
                                }
                                if ("Private_Camera".equals(appConfig.appTag)) {
                                    mPrivateCameraList.add(packageItem);
                                }
                                if ("Private_Album".equals(appConfig.appTag)) {
                                    mPrivateAlbumList.add(packageItem);
                                }
                                startServiceForAppLockMonitor(appConfig.pkgName);
                            }
                        }
                    }

                    // Only tags returned by getPrivateAppTags get a map entry, so the map size is
                    // the number of live grid cells.
                    List<String> privateTags = AppManager.getInstance().getPrivateAppTags();
                    for (String privateTag : privateTags) {
                        if ("Private_Browser".equals(privateTag)) {
                            mPrivateHotAppMap.put("Private_Browser", mPrivateBrowserList);
                        } else if ("Private_Camera".equals(privateTag)) {
                            mPrivateHotAppMap.put("Private_Camera", mPrivateCameraList);
                        } else if ("Private_Album".equals(privateTag)) {
                            mPrivateHotAppMap.put("Private_Album", mPrivateAlbumList);
                        }
                    }

                    // For each category with an enabled app, that app's shortcut is removed
                    // through HomeActivity.
                    for (int i = 0; i < mPrivateHotAppMap.size(); i++) {
                        PackageItem item = am.getFirstEnabledItem(mPrivateHotAppMap, i);
                        if ((null != item) && (mActivity != null) && (mActivity instanceof HomeActivity)) {
                            ((HomeActivity) mActivity).removeShortcut(item.mPkgName);
                        }
                    }
                    refreshAppGrid();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    private void refreshAppGrid() {
        // The adapter and host are updated on mHandler's thread, not on the loader thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPkgAdapter != null) {
                    mPkgAdapter.notifyDataSetChanged();
                }
                if ((mActivity != null) && (mActivity instanceof HomeActivity)) {
                    ((HomeActivity) mActivity).setPrivateHotAppMap(mPrivateHotAppMap);
                }
            }
        });
    }

    private String getPrivateAppName(String privateTag) {
        int res = 0;
        if ("Private_Browser".equals(privateTag)) {
            res = R.string.appclone_private_browser;
        } else if ("Private_Camera".equals(privateTag)) {
            res = R.string.appclone_private_Camera;
        } else if ("Private_Album".equals(privateTag)) {
            res = R.string.appclone_private_album;
        }
        // An unknown tag gives an empty name.
        return res == 0 ? "" : ResourceHelper.getString(res);
    }

    private int getPrivateAppIcon(String privateTag) {
        if ("Private_Browser".equals(privateTag))
            return R.drawable.appclone_private_browser;
        else if ("Private_Camera".equals(privateTag))
            return R.drawable.appclone_private_browser;
        else if ("Private_Album".equals(privateTag))
            return R.drawable.appclone_private_album;
        // The browser drawable is also the fallback for unknown tags.
        return R.drawable.appclone_private_browser;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen-off closes the tutorial. Screen-on resets the tutorial counter and, once the
            // tutorial is done, re-locks the grid, so waking the device asks for the pattern
            // again.
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    closeTutorialDialog();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    mTutorialShowPages = 0;
                    if (AppPreferences.isPrivateTutorialShown()) {
                        showAppLockScreenView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String data = intent.getDataString();
            // Broadcasts are ignored until the loader thread has created the category lists.
            if (action == null || TextUtils.isEmpty(data) || mPrivateBrowserList == null) {
                return;
            }

            // Takes the text after the first colon, e.g. "package:com.example.app" becomes
            // "com.example.app".
            final String packageName = data.substring(data.indexOf(':') + 1, data.length());
            if (TextUtils.isEmpty(packageName)) return;

            // Only browser-tagged packages are tracked live: an install appends the app, and a
            // removal drops every matching entry and marks the app disabled. The grid itself is
            // redrawn on the next onResume.
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    for (AppConfigInfo appConfig : AppManager.getInstance().getPrivateAppList()) {
                        // The loop stops after the first matching config, so one broadcast adds
                        // the package at most once.
                        if (appConfig != null && appConfig.pkgName.equals(packageName) && "Private_Browser".equals(appConfig.appTag)) {
                            PackageInfo pkgInfo = AppManager.getInstance().getPackageInfo(packageName);
                            if (pkgInfo != null) {
                                PackageItem packageItem = new PackageItem(mContext, pkgInfo);
                                mPrivateBrowserList.add(packageItem);
                            }
                            break;
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    for (AppConfigInfo appConfig : AppManager.getInstance().getPrivateAppList()) {
                        if (appConfig != null && appConfig.pkgName.equals(packageName) && "Private_Browser".equals(appConfig.appTag)) {
                            Iterator<PackageItem> iterator = mPrivateBrowserList.iterator();
                            while (iterator.hasNext()) {
                                PackageItem packageItem = iterator.next();
                                if (packageName.equals(packageItem.mPkgName)) {
                                    AppPreferences.setAppEnabled(packageItem.mPkgName, false);
                                    iterator.remove();
                                }
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    };

    private void startServiceForAppLockMonitor(String packageName) {
        Intent intent = new Intent(mContext, SecondaryAccountService.class);
        intent.putExtra("add_applock_monitor_target", packageName);
        // Uses mActivity, so the fragment must be attached when this runs.
        mActivity.startService(intent);
    }

    /**
     * Single-choice list for the dialog; the row at checkedPosition shows the checked drawable and
     * every other row shows the unchecked one.
     */
    public class PrivateAppSelectAdapter extends BaseAdapter {
        private Context context;
        private List<PackageItem> packages;
        private int checkedPosition;

        public PrivateAppSelectAdapter(Context context, List<PackageItem> packages) {
            this.context = context;
            this.packages = packages;
            this.checkedPosition = 0;
        }

        public void setCheckedPosition(int position) {
            checkedPosition = position;
            // The list redraws so the indicator moves to the new row.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return packages == null ? 0 : packages.size();
        }

        @Override
        public Object getItem(int position) {
            return packages == null ? null : packages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the views cached in their ViewHolder tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_install_package_item_layout, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_name);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                viewHolder.switchView = (ImageView) convertView.findViewById(R.id.item_switch);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (packages != null) {
                PackageItem packageItem = packages.get(position);
                viewHolder.nameView.setText(packageItem.mLabel);
                viewHolder.iconView.setBackground(PackageHelper.getAppIcon(packageItem.mPkgName));
            }

            if (checkedPosition == position) {
                viewHolder.switchView.setBackgroundResource(R.drawable.remove_checked);
            } else {
                viewHolder.switchView.setBackgroundResource(R.drawable.remove_unchecked);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public ImageView switchView;
        }
    }

    private class PrivateAppGridAdapter extends BaseAdapter {
        /**
         * One shared square size for all grid cells.
         */
        private AbsListView.LayoutParams itemLayoutParams;

        public PrivateAppGridAdapter() {
            // A third of the screen width, e.g. a 1080px-wide screen gives 360 × 360 cells.
            int width = DisplayUtils.getScreenWidth(SystemUtils.getAppContext()) / 3;
            itemLayoutParams = new AbsListView.LayoutParams(width, width);
        }

        @Override
        public int getCount() {
            // At least 12 cells, otherwise padded up to full rows of three
            int count = 12;
            int size = mPrivateHotAppMap == null ? 0 : mPrivateHotAppMap.size();
            // For example, 5 categories give 12 cells, 13 give 3 - 1 + 13 = 15, and 15 stay at 15.
            if (size > count) count = size % 3 == 0 ? size : 3 - (size % 3) + size;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh AppCell is built on every call rather than reusing convertView.
            View result = new AppCell(mContext, "tag_private_app");
            ImageView clonedImageView = ViewFinder.findCachedView(result, R.id.img_cloned);
            ImageView iconImageView = ViewFinder.findCachedView(result, R.id.img_app_icon);
            TextView appNameTextView = ViewFinder.findCachedView(result, R.id.txt_app_name);

            ImageView unlockImageView = ViewFinder.findCachedView(result, R.id.img_app_icon_badge);

            View itemView = ViewFinder.findCachedView(result, R.id.item_grid_private_app);

            // Odd and even positions alternate between two background selectors, padding cells
            // included.
            if (position % 2 != 0) {
                itemView.setBackgroundResource(R.drawable.selector_grid_private_app2);
            } else {
                itemView.setBackgroundResource(R.drawable.selector_grid_private_app);
            }

            // A category cell without an enabled app shows the category's own name and icon; with
            // one, it shows the app's label and icon, plus the badge when AppPreferences asks for
            // it.
            if (position < mPrivateHotAppMap.size()) {
                String privateTag = AppManager.getInstance().getPrivateAppTags().get(position);

                PackageItem item = AppManager.getInstance().getFirstEnabledItem(mPrivateHotAppMap, position);
                if (item == null) {
                    clonedImageView.setVisibility(View.INVISIBLE);
                    appNameTextView.setText(getPrivateAppName(privateTag));
                    iconImageView.setBackgroundResource(getPrivateAppIcon(privateTag));
                    unlockImageView.setVisibility(View.INVISIBLE);
                } else {
                    clonedImageView.setVisibility(View.VISIBLE);
                    appNameTextView.setText(item.mLabel);
                    iconImageView.setBackground(PackageHelper.getAppIcon(item.mPkgName));

                    if (AppPreferences.isShowBadge(item.mPkgName)) {
                        unlockImageView.setVisibility(View.VISIBLE);
                    } else {
                        unlockImageView.setVisibility(View.INVISIBLE);
                    }
                }
                iconImageView.setVisibility(View.VISIBLE);
                appNameTextView.setVisibility(View.VISIBLE);
            } else {
                // Padding cells keep only their background; all content is hidden.
                clonedImageView.setVisibility(View.INVISIBLE);
                iconImageView.setVisibility(View.INVISIBLE);
                appNameTextView.setVisibility(View.INVISIBLE);
                unlockImageView.setVisibility(View.INVISIBLE);
            }
            result.setLayoutParams(itemLayoutParams);
            return result;
        }
    }

    /**
     * Unlocking without a safe question opens its setup for a result, which onActivityResult
     * handles; otherwise the grid is revealed right away.
     */
    private AppLockScreenView.OnUnlockListener mOnUnlockListener = new AppLockScreenView.OnUnlockListener() {
        @Override
        public void onUnlock() {
            if (!AppPreferences.isSafeQuestionSet()) {
                Intent intentAppLockAddPwd = new Intent(mContext, AppLockSafeQuestionActivity.class);
                startActivityForResult(intentAppLockAddPwd, CODE_INIT_SAFE_QUESTION);
            } else {
                hideAppLockScreenView();
            }
        }
    };
}
