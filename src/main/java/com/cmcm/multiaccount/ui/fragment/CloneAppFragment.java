/*
 * Builds the home grid of apps that can be cloned, and keeps a second list of other installed apps
 * for the add-more screen. onCreateView inflates the layout, wires the adapter and the click
 * handlers, and hands the adapter and views to HomeActivity. It then starts a background loader
 * that fills mHotAppList in two passes, first recommended config apps and then apps already
 * installed in the sandbox, and fills mMoreAppList in a third pass. Every list change is posted to
 * mHandler, and a refresh is posted after each grid pass. onResume re-renders the grid, reports a
 * statistics event and may show a tutorial tooltip once layout completes.
 */
package com.cmcm.multiaccount.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.common.statistics.Statistics;
import com.cmcm.multiaccount.HomeActivity;
import com.cmcm.multiaccount.application.AppManager;
import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.service.SecondaryAccountService;
import com.cmcm.multiaccount.ui.ViewFinder;
import com.cmcm.multiaccount.ui.activity.PackageListActivity;
import com.cmcm.multiaccount.ui.activity.PluginInstallActivity;
import com.cmcm.multiaccount.ui.widget.NonScrollableGridView;
import com.cmcm.multiaccount.ui.widget.TutorialGuides;
import com.cmcm.multiaccount.ui.widget.dragdrop.AppCell;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.DisplayUtils;
import com.cmcm.multiaccount.utils.Logger;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.multiaccount.utils.ViewUtils;
import com.cmcm.sandbox.pm.SandboxPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.g86bfd.r04b033e.R;

public class CloneAppFragment extends BasicFragment {
    public static final String TAG = Logger.classTag(CloneAppFragment.class);

    /**
     * Intent extra key under which the add-more button passes mMoreAppList to PackageListActivity.
     */
    public static final String KEY_MORE_APP_LIST = "key_more_app_list";

    private View mRootView;
    private RelativeLayout mBtnAddMore;
    /**
     * Grid entries in display order, where a list index equals a grid position. The background
     * loader changes it only through addOnUiThread posts, and initAppInfo clears it.
     */
    private ArrayList<PackageItem> mHotAppList;
    /**
     * Package names of installed apps that are not in the grid, offered on the add-more screen.
     */
    private ArrayList<String> mMoreAppList;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment. addOnUiThread and refreshAppGrid rely on that being the main thread.
     */
    public Handler mHandler = new Handler();
    private AppGridAdapter mPkgAdapter;
    private NonScrollableGridView mGridApps;
    private RelativeLayout mLayoutAddMoreApp; // 添加应用按钮最外层layout

    /**
     * Holds the most recent tooltip builder so onPause can dismiss it. Each tooltip attempt
     * replaces it.
     */
    private TutorialGuides.Builder mBuilder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_general_app, container, false);
        // initView runs before the lists exist. The adapter and the listeners read mHotAppList
        // only when called, and getCount tolerates a null list.
        initView();
        initAppInfo();

        return mRootView;
    }

    public void onResume() {
        super.onResume();

        // Re-rendering makes getView read the per-app cloned and badge flags from preferences
        // again.
        if (mPkgAdapter != null) {
            mPkgAdapter.notifyDataSetChanged();
        }

        firstShowTutorialGuides();

        // The adapter count includes blank padding cells, so this is the number of grid cells, not
        // the number of apps.
        int screenIconCount = mPkgAdapter.getCount();
        if (screenIconCount == 0) {
            screenIconCount = AppPreferences.getHomePageIconCount();
        } else {
            AppPreferences.setHomePageIconCount(screenIconCount);
        }

        // Page-view event uses click_type "0" and action "1", while the click handlers below
        // report action "2".
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("app_name", "0");
        data.put("click_type", "0");
        data.put("action", "1");
        data.put("icon_num", screenIconCount + "");
        Statistics.reportEventWithData("multiapplock_mainpage", data);

        // Screen metrics are only logged and do not affect the layout.
        int widthPx = DisplayUtils.getScreenWidth(mContext);
        int heightPx = DisplayUtils.getScreenHeight(mContext);
        Logger.debug(TAG, "screen width(px) = " + widthPx);
        Logger.debug(TAG, "screen height(px) = " + heightPx);
        Logger.debug(TAG, "screen width(dp) = " + DisplayUtils.pxToDp(mContext, widthPx));
        Logger.debug(TAG, "screen height(dp) = " + DisplayUtils.pxToDp(mContext, heightPx));
    }

    public void onPause() {
        super.onPause();

        // Dismisses any visible tooltip. firstShowTutorialGuides builds a new one on the next
        // resume if it is still pending.
        if (mBuilder != null) {
            mBuilder.dismiss();
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * init view
     */
    private void initView() {
        // mRootView is set in onCreateView just before this call.
        if (mRootView != null) {
            mGridApps = (NonScrollableGridView) mRootView.findViewById(R.id.grid_app);
            mLayoutAddMoreApp = (RelativeLayout) mRootView.findViewById(R.id.layout_more_apps);
            mPkgAdapter = new AppGridAdapter();
            // The adapter reads mHotAppList directly, so the grid shows whatever the list holds at
            // each notifyDataSetChanged.
            mGridApps.setAdapter(mPkgAdapter);
            // pass the adapter and views to the activity
            if (mActivity != null && mActivity instanceof HomeActivity) {
                ((HomeActivity) mActivity).setAdapter(mPkgAdapter);
                ((HomeActivity) mActivity).setGridView(mGridApps);
                ((HomeActivity) mActivity).setLayoutAddMoreApp(mLayoutAddMoreApp);
            }

            mBtnAddMore = (RelativeLayout) mRootView.findViewById(R.id.btn_more_apps);
            mBtnAddMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mContext, PackageListActivity.class);
                    // Sends the current mMoreAppList object, holding whatever names the loader has
                    // posted so far.
                    intent.putExtra(KEY_MORE_APP_LIST, mMoreAppList);
                    startActivity(intent);

                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("app_name", "0");
                    data.put("click_type", "3"); // 3-click_add
                    data.put("action", "2");
                    data.put("icon_num", "0");
                    Statistics.reportEventWithData("multiapplock_mainpage", data);
                }
            });

            mGridApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Positions at or past the list size are blank padding cells from getCount,
                    // and clicks on them do nothing.
                    if (i < mHotAppList.size()) {
                        PackageItem pkgItem = mHotAppList.get(i);
                        String pkgName = pkgItem.mPkgName;
                        // A package not yet enabled opens PluginInstallActivity to set up the
                        // clone. An enabled one is launched directly.
                        if (!AppPreferences.isAppEnabled(pkgName)) {
                            Intent appCloneIntent = new Intent(mContext, PluginInstallActivity.class);
                            appCloneIntent.putExtra("key_appclone_package_name", pkgItem.mPkgName);
                            startActivity(appCloneIntent);
                        } else {
                            PackageHelper.launch(pkgName, null, true, 1);

                            // The first launch of a clone records it as activated and broadcasts
                            // RefreshApp with the package name. Later launches skip the broadcast.
                            if (!AppPreferences.isSecondAccountActivated(pkgName)) {
                                AppPreferences.setSecondAccountActivated(pkgName, true);

                                Intent intent = new Intent("com.secondaccount.intent.action.RefreshApp");
                                intent.putExtra("key_appclone_package_name", pkgName);
                                mActivity.sendBroadcast(intent);
                            }
                        }

                        // Clears the first-launch flag once, whichever branch ran above.
                        if (AppPreferences.isFirstLaunchPending(pkgItem.mPkgName)) {
                            AppPreferences.setFirstLaunchPending(pkgItem.mPkgName, false);
                        }

                        // The monitor service is asked to watch the clicked package on every
                        // click, enabled or not.
                        startServiceForAppMonitor(pkgItem.mPkgName);

                        Statistics.reportEvent("multiapplock_app_active");

                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("app_name", pkgName);
                        data.put("click_type", "1"); // 1-click_item
                        data.put("action", "2");
                        data.put("icon_num", "0");
                        Statistics.reportEventWithData("multiapplock_mainpage", data);
                    }
                }
            });
        }
    }

    /**
     * According to the package list, get the application info.
     */
    private void initAppInfo() {
        // Lists are reused and cleared rather than replaced, so references already handed to
        // HomeActivity stay the same objects.
        if (mHotAppList == null) {
            mHotAppList = new ArrayList<PackageItem>();
        } else {
            mHotAppList.clear();
        }
        if (mMoreAppList == null) {
            mMoreAppList = new ArrayList<String>();
        } else {
            mMoreAppList.clear();
        }
            // Package queries and the sandbox wait below block, so loading runs off the main
            // thread. Items are added to the lists by posts to the UI thread, which run in
            // order ahead of each posted refresh.
            new Thread() {
                // Only RemoteException and InterruptedException are caught. Either one stops the
                // remaining passes, but items already posted stay in the lists.
                public void run() {
                    try {
                        // Refresh the grid firstly.
                        refreshAppGrid();

                        // Device packages are indexed by name for the lookups in every pass. A
                        // null result is treated as an empty list.
                        List<PackageInfo> installedApps = PackageHelper.getInstalledPackages();
                        Map<String, PackageInfo> installedAppMap = new HashMap<String, PackageInfo>();
                        if (installedApps != null) {
                            Logger.debug(TAG, "installed apps number : " + installedApps.size());
                            for (PackageInfo info : installedApps) {
                                installedAppMap.put(info.packageName, info);
                            }
                        } else {
                            installedApps = new ArrayList<PackageInfo>();
                        }

                        // Counts recommended apps accepted in pass one, for the recommend limit.
                        int appCloneNum = 0;
                        Logger.debug(TAG, "process apps in config file...");
                        AppManager.getInstance();
                        // appCloneApp holds pass-one names and keeps them out of pass two.
                        // installedCloneApp holds every grid name from passes one and two and
                        // keeps them out of pass three.
                        Set<String> appCloneApp = new HashSet<String>();
                        Set<String> installedCloneApp = new HashSet<String>();
                        List<AppConfigInfo> hotApps = AppManager.getInstance().getAppList();
                        // The grid order of recommended apps follows the order of AppManager's
                        // config list.
                        for (AppConfigInfo configInfo : hotApps) {
                            // Need filter blocked packages.
                            if (AppManager.isHelperPackage(configInfo.pkgName)
                                    || !PackageHelper.isPackageInstalled(configInfo.pkgName)
                                    || AppPreferences.isDeleted(configInfo.pkgName)) {
                                continue;
                            }
                            if (AppManager.getInstance().isPrivateApp(configInfo.pkgName)) {
                                continue;
                            }
                            // A package that passed isPackageInstalled is still skipped if it is
                            // missing from the installedAppMap snapshot.
                            PackageInfo pkgInfo = installedAppMap.get(configInfo.pkgName);
                            if (pkgInfo == null) {
                                continue;
                            }

                            PackageItem item = new PackageItem(mContext, pkgInfo);
                            Logger.debug(TAG, "[recommend] add " + configInfo.pkgName);
                            // The sets below are updated at once on this thread, while the list
                            // add runs later on the main thread. Later passes therefore filter
                            // correctly even before the posted adds have run.
                            addOnUiThread(mHotAppList, item);
                            appCloneApp.add(configInfo.pkgName);
                            installedCloneApp.add(configInfo.pkgName);
                            startServiceForAppMonitor(configInfo.pkgName);
                            appCloneNum++;
                            // The limit is checked after each add. With a recommend number of 6,
                            // at most 6 recommended icons are added; with 0 or less, one is still
                            // added before the break.
                            if (appCloneNum >= AppPreferences.getRecommendNum()) {
                                break;
                            }
                        }
                        // Posted after pass one's adds, so handler order guarantees they are in
                        // the list when this refresh runs.
                        refreshAppGrid();

                        Logger.debug(TAG, "process apps whose plugin installed...");
                        // Polls up to 10 times at 250 ms, about 2.5 s in total. After that the
                        // sandbox is queried whether it is connected or not.
                        final int tryMax = 10;
                        int tryTime = tryMax;
                        while (!SandboxPackageManager.getInstance().isServiceConnected()) {
                            if (tryTime <= 0) {
                                break;
                            }
                            Thread.sleep(250);
                            tryTime--;
                            Logger.debug(TAG, "try time = " + tryTime);
                        }
                        List<PackageInfo> cloneApps = SandboxPackageManager.getInstance()
                                .getInstalledPackages(0);
                        Map<String, PackageInfo> cloneAppMap = new HashMap<String, PackageInfo>();
                        if (cloneApps != null) {
                            Logger.debug(TAG, "plugin apps number : " + cloneApps.size());
                            for (PackageInfo info : cloneApps) {
                                cloneAppMap.put(info.packageName, info);
                            }
                        } else {
                            cloneApps = new ArrayList<PackageInfo>();
                        }
                        // Pass two adds sandbox packages that are enabled, were not added in pass
                        // one, and are still installed on the device.
                        for (PackageInfo info : cloneApps) {
                            // Need filter blocked packages.
                            if (AppManager.isHelperPackage(info.packageName)) {
                                continue;
                            }
                            if (AppPreferences.isAppEnabled(info.packageName)
                                    && !appCloneApp.contains(info.packageName)
                                    && installedAppMap.get(info.packageName) != null) {
                                if (AppManager.getInstance().isPrivateApp(info.packageName)) {
                                    continue;
                                }
                                Logger.debug(TAG, "[installed] add " + info.packageName);
                                // The item is built from the device PackageInfo, not the sandbox
                                // one, so its label matches the installed app.
                                PackageItem item = new PackageItem(mContext, installedAppMap.get(info.packageName));
                                addOnUiThread(mHotAppList, item);
                                installedCloneApp.add(item.mPkgName);
                                startServiceForAppMonitor(item.mPkgName);
                            }
                        }
                        // Publishes the pass-two additions to the grid.
                        refreshAppGrid();

                        Logger.debug(TAG, "process apps which are installed...");
                        // Pass three fills only mMoreAppList and leaves the grid unchanged.
                        for (PackageInfo info : installedApps) {
                            // Need filter blocked packages.
                            if (!PackageHelper.isThirdPartyApp(info)
                                    && !PackageHelper.isBlockedApp(info)) {
                                // A package is skipped only when it is neither third-party nor
                                // blocked, so blocked system apps stay eligible.
                                continue;
                            }
                            // Excludes this app's own package.
                            if (SystemUtils.getAppContext().getPackageName().equals(info.packageName)) {
                                continue;
                            }
                            // Apps already on the grid are not offered again.
                            if (installedCloneApp.contains(info.packageName)) {
                                continue;
                            }
                            if (AppManager.getInstance().isPrivateApp(info.packageName)) {
                                continue;
                            }
                            // No refresh follows. The names land in the same list object that
                            // earlier refreshes handed to HomeActivity.
                            addOnUiThread(mMoreAppList, info.packageName);
                        }
                    } catch (RemoteException e) {
                        // A RemoteException comes from the sandbox query. The grid keeps what
                        // passes one and two produced.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
    }

    /**
     * Refresh the apps in the home in UI thread.
     */
    private void refreshAppGrid() {
        // Besides notifying the adapter, each refresh hands HomeActivity the current list objects.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPkgAdapter != null) {
                    mPkgAdapter.notifyDataSetChanged();
                }
                if (mActivity != null && mActivity instanceof HomeActivity) {
                    ((HomeActivity)mActivity).setHotAppList(mHotAppList);
                    ((HomeActivity)mActivity).setMoreAppList(mMoreAppList);
                }
            }
        });

    }

    /**
     * Confines every list mutation to the handler thread, so the adapter never sees a list change
     * while it lays out cells.
     */
    private <T> void addOnUiThread(final List<T> list, final T item) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                list.add(item);
            }
        });
    }

    private class AppGridAdapter extends BaseAdapter {
        /**
         * One square LayoutParams object shared by every cell.
         */
        private AbsListView.LayoutParams cellLayoutParams;

        public AppGridAdapter() {
            // Cells are one third of the screen width, matching the rows of three assumed by
            // getCount. A 1080 px wide screen gives 360 x 360 px cells.
            int cellWidth = DisplayUtils.getScreenWidth(SystemUtils.getAppContext()) / 3;
            cellLayoutParams = new AbsListView.LayoutParams(cellWidth, cellWidth);
        }

        @Override
        public int getCount() {
            // Always at least 12 cells, and above that the count is rounded up to a full row of
            // three. With 14 apps, 14 % 3 = 2 and delta = 1, giving 15 cells. With 5 apps the
            // count is 12.
            int minimumCount = 12;
            int iconNum = mHotAppList == null ? 0 : mHotAppList.size();
            if (iconNum > minimumCount) {
                int mod = iconNum % 3;
                int delta = (mod == 0 ? 0 : 3 - mod);
                return iconNum + delta;
            } else {
                return minimumCount;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns null for padding positions.
            if (position < mHotAppList.size()) {
                return mHotAppList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new AppCell and does not use convertView.
            View view = new AppCell(mContext, "tag_general_app");
            ImageView ivCloned = (ImageView) ViewFinder.findCachedView(view, R.id.img_cloned);
            ImageView ivAppIcon = (ImageView) ViewFinder.findCachedView(view, R.id.img_app_icon);
            TextView txtAppName = (TextView) ViewFinder.findCachedView(view, R.id.txt_app_name);
            ImageView ivBadge = (ImageView) ViewFinder.findCachedView(view, R.id.img_app_icon_badge);

            if (position < mHotAppList.size()) {
                PackageItem pkgItem = mHotAppList.get(position);
                String pkgName = pkgItem.mPkgName;

                // The cloned marker shows only for packages already enabled.
                if (AppPreferences.isAppEnabled(pkgName)) {
                    ivCloned.setVisibility(View.VISIBLE);
                } else {
                    ivCloned.setVisibility(View.INVISIBLE);
                }

                txtAppName.setText(pkgItem.mLabel);

                Drawable appIcon = PackageHelper.getAppIcon(pkgName);
                ivAppIcon.setBackground(appIcon);

                ivAppIcon.setVisibility(View.VISIBLE);
                txtAppName.setVisibility(View.VISIBLE);

                if (AppPreferences.isShowBadge(pkgName)) {
                    ivBadge.setVisibility(View.VISIBLE);
                } else {
                    ivBadge.setVisibility(View.INVISIBLE);
                }
            } else {
                // Padding cells hide every child, leaving an empty square.
                ivCloned.setVisibility(View.INVISIBLE);
                ivAppIcon.setVisibility(View.INVISIBLE);
                txtAppName.setVisibility(View.INVISIBLE);
                ivBadge.setVisibility(View.INVISIBLE);
            }

            // Applied last so every cell, filled or blank, gets the same square size.
            view.setLayoutParams(cellLayoutParams);

            return view;
        }
    }

    /**
     * Uses mActivity to start the service, so the fragment must be attached.
     */
    private void startServiceForAppMonitor(String pkgName) {
        Intent i = new Intent(mContext, SecondaryAccountService.class);
        i.putExtra("add_app_monitor_target", pkgName);
        mActivity.startService(i);
    }

    /**
     * Show tutorial guides on first launch.
     */
    public void firstShowTutorialGuides() {
        // Returns early until initView has found both views.
        if (mGridApps == null || mBtnAddMore == null) {
            return;
        }

        final boolean isFirstGuideTooltipShown = AppPreferences.isFirstGuideTooltipShown();
        final boolean isFirstGuideTooltipDragged = AppPreferences.isFirstGuideTooltipDragged();
        // Runs only while at least one of the two guides is unfinished. For example, shown true
        // and dragged false can still lead to the drag guide.
        if (!isFirstGuideTooltipShown || !isFirstGuideTooltipDragged) {
            // Wait for the grid layout so the anchor position is known.
            ViewTreeObserver vto = mGridApps.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed on its first call, so each call of this method shows
                    // at most one tooltip.
                    ViewUtils.removeGlobalLayoutListener(mGridApps, this);
                    if (mHotAppList != null) {
                        try {
                            int hotAppSize = mHotAppList.size();
                            mBuilder = new TutorialGuides.Builder(mActivity);
                            String tip = "";
                            View anchorView = null;
                            // With an empty grid the tooltip points at the add button and appears
                            // only if the first guide was never shown. Dismissing it marks that
                            // guide shown.
                            if (hotAppSize == 0) {
                                if (isFirstGuideTooltipShown) {
                                    return;
                                }
                                tip = getString(R.string.add_guide_tooltip);
                                mBuilder.setAnchorView(mBtnAddMore);
                                mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                    @Override
                                    public void onDismiss(TutorialGuides guides) {
                                        AppPreferences.setFirstGuideTooltipShown(true);
                                    }
                                });
                            } else {
                                // Finds the first enabled app. Enabled apps at indexes 2 and 4
                                // give position 2.
                                int position = -1;
                                for (int i = 0; i < mHotAppList.size(); i++) {
                                    PackageItem item = mHotAppList.get(i);
                                    if (AppPreferences.isAppEnabled(item.mPkgName)) {
                                        position = i;
                                        break;
                                    }
                                }
                                // No enabled app means the clone guide, anchored on the first grid
                                // child, if that guide is not yet shown.
                                if (position == -1) {
                                    if (isFirstGuideTooltipShown) {
                                        return;
                                    } else {
                                        tip = getString(R.string.clone_guide_tooltip);
                                        anchorView = mGridApps.getChildAt(0);
                                        mBuilder.setHighlightAnchor(true);
                                        mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                            @Override
                                            public void onDismiss(TutorialGuides guides) {
                                                AppPreferences.setFirstGuideTooltipShown(true);
                                            }
                                        });
                                    }
                                } else if (position >= 0 && position < mHotAppList.size()) {
                                    // An enabled app means the drag guide on that app's cell,
                                    // unless dragging was already done. Dismissing it records the
                                    // drag guide as done.
                                    if (isFirstGuideTooltipDragged) {
                                        return;
                                    } else {
                                        tip = getString(R.string.drag_guide_tooltip);
                                        anchorView = mGridApps.getChildAt(position);
                                        mBuilder.setHighlightAnchor(true);
                                        mBuilder.setOnDismissListener(new TutorialGuides.OnDismissListener() {
                                            @Override
                                            public void onDismiss(TutorialGuides guides) {
                                                AppPreferences.setFirstGuideTooltipDragged(true);
                                            }
                                        });
                                    }
                                }

                                // Ends without showing when a guide was skipped above or the cell
                                // is not laid out.
                                if (anchorView == null) {
                                    return;
                                }

                                // The tooltip anchors on the icon inside the cell, using the
                                // icon's window bounds.
                                View anchorRealView = anchorView.findViewById(R.id.img_app_icon);
                                if (anchorRealView == null) {
                                    return;
                                }

                                RectF anchorRect = ViewUtils.getWindowBounds(anchorRealView);

                                mBuilder.setAnchor(anchorRealView, anchorRect);
                            }

                            // In the empty-grid case only setAnchorView was called, so the anchor
                            // is the add button. All guides show above their anchor.
                            mBuilder.setText(tip).setGravity(Gravity.TOP).build().show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
