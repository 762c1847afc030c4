/*
 * Keeps one process-wide catalog of apps that can be cloned and a separate catalog of private
 * apps, along with static lookup tables for icons, replacement packages, helper packages and
 * browsers. The private constructor builds both catalogs once. Each public getter takes the shared
 * static lock, rebuilds its catalog when the backing collection is null or empty, and returns a
 * fresh collection holding the current entries. loadAppList uses the recommendation list when
 * there is one and otherwise falls back to the app_list.json asset. For each configured package,
 * addInstalledPackages also registers installed packages whose names start with it.
 * addPackageIfMissing and reload change the app catalog under the same lock.
 */
package com.cmcm.multiaccount.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.model.AppConfigInfo;
import com.cmcm.multiaccount.model.PackageItem;
import com.cmcm.multiaccount.utils.AppPreferences;
import com.cmcm.multiaccount.utils.AppRecommendationManager;
import com.cmcm.multiaccount.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {

    public static final String LOG_TAG = Logger.classTag(AppManager.class);

    private static AppManager instance = null;

    /**
     * Creates the instance on first call, and the constructor at once reads assets and queries
     * PackageManager. CMApplication.getAppContext() must therefore already be set, which happens
     * in CMApplication.onCreate.
     */
    public static AppManager getInstance(){
        if(null == instance){
            instance = new AppManager();
        }
        return instance;
    }

    private AppManager(){
        loadAppList();
        loadPrivateAppList();
    }

    private static List<String> protectedPackages = new ArrayList<String>();

    static{
        protectedPackages.add("com.cleanmaster.security_cn");
        protectedPackages.add("com.cleanmaster.security");
        protectedPackages.add("com.cmsecurity.lite");
        protectedPackages.add("cms.lock");
        protectedPackages.add("com.cleanmaster.mguard");
        protectedPackages.add("com.cleanmaster.applock");
        protectedPackages.add("com.applock.lewaos");
    }


    /**
     * Matches exact names only: the first two listed packages give 2, the third gives 1, and any
     * other name gives 0, including longer names that merely share one of those prefixes. The
     * result becomes the second argument of the three-argument AppConfigInfo constructor, the same
     * slot addPackageIfMissing fills from an existing entry's avatarState.
     */
    private int getAppType(String pkg){

        if(pkg.equals("com.facebook.katana") ||
                pkg.equals("com.twitter.android")){
            return 2;
        }
        else if(pkg.equals("com.tencent.mm")){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Keys are package prefixes, not exact names. getIconPath matches them with startsWith, and
     * the values are asset-relative PNG paths.
     */
    private static Map<String, String> iconPaths = new HashMap<String, String>();

    static {
        iconPaths.put("com.tencent.mm", "app_icon/wechat.png");
        iconPaths.put("com.tencent.mobileqq", "app_icon/qq.png");
        iconPaths.put("com.facebook.orca", "app_icon/fb_messenger.png");
        iconPaths.put("com.whatsapp", "app_icon/whatsapp.png");
        iconPaths.put("com.facebook.katana", "app_icon/facebook.png");
        iconPaths.put("com.instagram.android", "app_icon/instagram.png");
        iconPaths.put("com.supercell.clashofclans", "app_icon/coc.png");
        iconPaths.put("com.supercell.clashroyale", "app_icon/clash_royale.png");
        iconPaths.put("com.hcg.cok.gp", "app_icon/cok.png");
        iconPaths.put("com.twitter.android", "app_icon/twitter.png");
        iconPaths.put("com.bsb.hike", "app_icon/hike.png");
    }

    /**
     * Public mutable statics that other classes read directly. helperPackages maps a package to
     * the helper packages that isHelperPackage recognizes.
     */
    public static Map<String, String> pkgReplacements = new HashMap<String, String>();
    public static Map<String, List<String>> helperPackages = new HashMap<String, List<String>>();
    public static List<String> browserPackages = new ArrayList<String>();

    static {
        pkgReplacements.put("com.facebook.katana", "com.facebook.orca");

        List<String> fbHelperPkgs = new ArrayList<String>();
        fbHelperPkgs.add("com.facebook.appmanager");
        helperPackages.put("com.facebook.katana", fbHelperPkgs);

        browserPackages.add("com.android.chrome");
        browserPackages.add("com.ijinshan.browser_fast");
        browserPackages.add("com.sec.android.app.sbrowser");
        browserPackages.add("com.android.browser");
    }

    /**
     * Returns the value of the first key, in HashMap iteration order, that is a prefix of pkg, or
     * null when none matches. No current key is a prefix of another, so at most one key can match.
     * For example, a key followed by ".lite" gets that key's icon.
     */
    private String getIconPath(String pkg){

        String path = null;
        Set<String> pkgSet = iconPaths.keySet();
        for(String pkgName : pkgSet){
            if(pkg.startsWith(pkgName)){
                path = iconPaths.get(pkgName);
                break;
            }
        }
        return path;
    }

    /**
     * allApps holds every entry in load order. appMap indexes the same entries by pkgName and is
     * the duplicate guard in addInstalledPackages. The supported lists hold a subset, and
     * avatarPkgNames holds the names whose avatarState is 0.
     */
    private List<AppConfigInfo> allApps;
    private List<AppConfigInfo> supportedApps;
    private List<String> supportedPkgNames;
    private Map<String, AppConfigInfo> appMap;
    private Set<String> avatarPkgNames;

    /**
     * privateAppTags lists each distinct appTag once, in first-seen order, and getPackageItems
     * turns a numeric tag into a key by its position in this list.
     */
    private List<AppConfigInfo> privateApps;
    private List<String> privateAppTags;
    /**
     * This static monitor guards the lazy reloads below.
     */
    private static Object lock = new Object();

    /**
     * An asset that yields no entries leaves privateApps empty, so every later call reads and
     * parses the asset again.
     */
    public List<AppConfigInfo> getPrivateAppList() {

        List<AppConfigInfo> list = new ArrayList<AppConfigInfo>();
        synchronized (lock) {
            if (null == privateApps || privateApps.isEmpty()) {
                loadPrivateAppList();
            }
            list.addAll(privateApps);
        }
        return list;
    }

	/**
	 * Returns null when the package is not installed, after printing the stack trace. Flags 0
	 * fills only the basic PackageInfo fields.
	 */
	public PackageInfo getPackageInfo(String pkgName) {
		Context context = CMApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkgInfo;
	}

    public List<String> getPrivateAppTags() {

        List<String> list = new ArrayList<String>();
        synchronized (lock) {
            if (null == privateAppTags || privateAppTags.isEmpty()) {
                loadPrivateAppList();
            }
            list.addAll(privateAppTags);
        }
        return list;
    }

    /**
     * Precondition: tag must be a valid index into getPrivateAppTags(). The map-size check alone
     * does not bound it. Example: with tags [a, b], tag 1 selects key "b" and returns
     * appItems.get("b"), or null if that key has no list.
     */
    public ArrayList<PackageItem> getPackageItems(HashMap<String, ArrayList<PackageItem>> appItems, int tag) {
        if (appItems == null || appItems.size() <= tag)
            return null;

        String key = getPrivateAppTags().get(tag);
        return appItems.get(key);
    }

	/**
	 * Returns the first item whose package AppPreferences reports as enabled, and sets that item's
	 * isAppEnabled flag as a side effect. Returns null when the list is missing or empty or when
	 * no item is enabled.
	 */
	public PackageItem getFirstEnabledItem(HashMap<String, ArrayList<PackageItem>> appItems, int tag) {
		ArrayList<PackageItem> items = getPackageItems(appItems, tag);
		if (items == null || items.size() <= 0) {
			return null;
		}
		for (PackageItem item : items) {
			if (AppPreferences.isAppEnabled(item.mPkgName)) {
				item.isAppEnabled = true;
				return item;
			}
		}
		return null;
	}

	/**
	 * Scans a copy of the private list. TextUtils.equals also matches two nulls, so a null str
	 * returns true only if some entry's pkgName is null.
	 */
	public boolean isPrivateApp(String str) {
        List<AppConfigInfo> privateApps = getPrivateAppList();
        if (null != privateApps && privateApps.size() > 0) {
            for (AppConfigInfo configInfo : privateApps) {
                if (TextUtils.equals(str, configInfo.pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both collections are replaced before reading, so a failed asset read or a JSON error leaves
     * them empty, or filled up to the entry that failed. The constructor calls this without the
     * lock, and the getters call it while holding it.
     */
    private void loadPrivateAppList(){
        privateApps = new ArrayList<AppConfigInfo>();
        privateAppTags = new ArrayList<String>();

        InputStream in = null;
        String jsonStr = null;
        try {
            Context ctx = CMApplication.getAppContext();
            in = ctx.getAssets().open("private_app_list.json");
            StringBuilder sb = new StringBuilder();
            BufferedReader bfr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = null;
            // readLine drops line breaks, so the lines are joined without separators before
            // parsing.
            while ((str = bfr.readLine()) != null) {
                sb.append(str);
            }
            jsonStr = sb.toString();
            Logger.debug(LOG_TAG, "app config json = " + jsonStr);
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(null != jsonStr) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                // getJSONArray throws JSONException when the key is absent; the catch below
                // handles it and the lists stay empty.
                JSONArray infoArray = jsonObj.getJSONArray("privateAppList");

                if (null != infoArray && infoArray.length() > 0) {
                    for (int i = 0; i < infoArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) infoArray.get(i);
                        AppConfigInfo appConfigInfo = new AppConfigInfo(jsonObject);
                        privateApps.add(appConfigInfo);
                        // contains is a linear scan, which keeps each tag once in insertion order.
                        if (!privateAppTags.contains(appConfigInfo.appTag)) {
                            privateAppTags.add(appConfigInfo.appTag);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Replaces all five collections at the start, so entries added earlier by addPackageIfMissing
     * are dropped. A non-null recommendation list is used on its own: the asset is never read and
     * every entry counts as supported. A non-null but empty list yields an empty catalog, which
     * makes each getter call rebuild it.
     */
    private void loadAppList() {

        allApps = new ArrayList<AppConfigInfo>();
        appMap = new HashMap<String, AppConfigInfo>();
        supportedApps = new ArrayList<AppConfigInfo>();
        supportedPkgNames = new ArrayList<String>();
        avatarPkgNames = new HashSet<String>();

        List<String> topAppList = AppRecommendationManager.getTopAppList();
        if (null != topAppList) {
            for (String pkg : topAppList) {
                AppConfigInfo appConfigInfo = new AppConfigInfo(pkg, getAppType(pkg), getIconPath(pkg));

                allApps.add(appConfigInfo);
                appMap.put(appConfigInfo.pkgName, appConfigInfo);

                supportedApps.add(appConfigInfo);
                supportedPkgNames.add(appConfigInfo.pkgName);
                if (appConfigInfo.avatarState == 0) {
                    avatarPkgNames.add(appConfigInfo.pkgName);
                }

                // Runs after the entry itself is put into appMap, so the containsKey check skips
                // the configured package and only other installed packages sharing its prefix are
                // added.
                addInstalledPackages(appConfigInfo.pkgName);
            }
            return;
        }

        InputStream in = null;
        String jsonStr = null;
        try {
            Context ctx = CMApplication.getAppContext();
            in = ctx.getAssets().open("app_list.json");
            StringBuilder sb = new StringBuilder();
            BufferedReader bfr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = null;
            while ((str = bfr.readLine()) != null) {
                sb.append(str);
            }
            jsonStr = sb.toString();
            Logger.debug(LOG_TAG, "app config json = " + jsonStr);
            bfr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset failed to load, jsonStr is null and parsing is skipped. The
        // collections then stay empty.
        if (null == jsonStr) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray infoArray = jsonObj.getJSONArray("appList");

            if (null != infoArray && infoArray.length() > 0) {
                for (int i = 0; i < infoArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) infoArray.get(i);
                    AppConfigInfo appConfigInfo = new AppConfigInfo(jsonObject);

                    allApps.add(appConfigInfo);
                    appMap.put(appConfigInfo.pkgName, appConfigInfo);

                    // Every JSON entry goes into allApps and appMap, but only entries marked
                    // supported enter the supported lists. Packages found by addInstalledPackages
                    // are always treated as supported.
                    if(appConfigInfo.supported){
                        supportedApps.add(appConfigInfo);
                        supportedPkgNames.add(appConfigInfo.pkgName);
                    }

                    if(appConfigInfo.avatarState == 0){
                        avatarPkgNames.add(appConfigInfo.pkgName);
                    }

                    addInstalledPackages(appConfigInfo.pkgName);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks PackageManager for the full installed list on each call, once per catalog entry. Prefix
     * matching means pkg "a.b" matches installed "a.b", "a.bc" and "a.b.lite". Type and icon come
     * from the installed name, not from the configured entry.
     */
    private void addInstalledPackages(String pkg){

        Context ctx = CMApplication.getAppContext();
        PackageManager pm = ctx.getPackageManager();
        List<PackageInfo> pkgInfos = pm.getInstalledPackages(0);

        for(PackageInfo info : pkgInfos){
            String pkgName = info.packageName;
            if(pkgName.startsWith(pkg)){

                if(appMap.containsKey(pkgName)){
                    continue;
                }

                AppConfigInfo appConfig = new AppConfigInfo(pkgName, getAppType(pkgName), getIconPath(pkgName));

                allApps.add(appConfig);
                appMap.put(appConfig.pkgName, appConfig);

                supportedApps.add(appConfig);
                supportedPkgNames.add(appConfig.pkgName);
                if(appConfig.avatarState == 0){
                    avatarPkgNames.add(appConfig.pkgName);
                }
            }
        }
    }

    /**
     * Returns a new list of the shared AppConfigInfo objects, so callers can change the list
     * without touching the catalog.
     */
    public List<AppConfigInfo> getAppList(){

        List<AppConfigInfo> list = new ArrayList<AppConfigInfo>();
        synchronized (lock){
            if(null == allApps || allApps.isEmpty()){
                loadAppList();
            }
            list.addAll(allApps);
        }

        return list;
    }

    public Map<String, AppConfigInfo> getAppMap(){

        Map<String, AppConfigInfo> copyMap = new HashMap<String, AppConfigInfo>();
        synchronized (lock){
            if(null == appMap || appMap.isEmpty()){
                loadAppList();
            }
            copyMap.putAll(appMap);
        }
        return copyMap;
    }

    public Set<String> getAvatarPkgNames(){

        Set<String> pkgSet = new HashSet<String>();
        synchronized (lock){
            if(null == avatarPkgNames || avatarPkgNames.isEmpty()){
                loadAppList();
            }
            pkgSet.addAll(avatarPkgNames);
        }

        return pkgSet;
    }

    /**
     * Copies avatarState and iconPath from the first allApps entry, in load order, whose pkgName
     * is a prefix of pkg. The new entry goes into allApps, appMap and avatarPkgNames but not into
     * the supported lists. The break right after adding to allApps ends the for-each loop over
     * that same list before it can iterate again. appMap must already exist, which the constructor
     * guarantees.
     */
    public void addPackageIfMissing(String pkg){

        synchronized (lock){
            if(!appMap.containsKey(pkg)) {
                for(AppConfigInfo configInfo : allApps){
                    if(pkg.startsWith(configInfo.pkgName)){
                        AppConfigInfo newAppConfig = new AppConfigInfo(pkg, configInfo.avatarState, configInfo.iconPath);

                        allApps.add(newAppConfig);
                        appMap.put(newAppConfig.pkgName, newAppConfig);
                        if(newAppConfig.avatarState == 0){
                            avatarPkgNames.add(newAppConfig.pkgName);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds only the app catalog; the private app list is left as it is.
     */
    public void reload() {
        synchronized (lock) {
            loadAppList();
        }
    }
    
    /**
     * Static and lock-free; it scans every helper list, so with the current table it returns true
     * only for the one registered helper package.
     */
    public static boolean isHelperPackage(String pkg) {
        
        boolean result = false;
        Collection<List<String>> allHelperPkgs = helperPackages.values();
        
        for (List<String> helpers : allHelperPkgs) {
            if (helpers.contains(pkg)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
}
