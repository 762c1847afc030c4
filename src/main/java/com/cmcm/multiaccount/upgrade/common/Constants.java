/*
 * Holds the upgrade module's shared names and numbers: storage and package names, notification
 * actions, storage-location codes, file names for saved cloud settings, and pull delays and
 * intervals in milliseconds. getFileDir builds the APK update directory by appending
 * STORAGE_APK_PATH to the directory that StorageUtil returns for a location code.
 */
package com.cmcm.multiaccount.upgrade.common;

import com.cmcm.multiaccount.upgrade.util.StorageUtil;

import java.io.File;

public class Constants {

    public static final String APK_NAME_PREFIX = "CMAppClone-";

    public static final String STORAGE_DIR_NAME = "com.cmcm.multiaccount";

    public static final String APP_PACKAGE_NAME = "com.cmcm.multiaccount";

    public static final String ACTION_NOTIFICATION_SHOWA_IMPL = APP_PACKAGE_NAME + ".showAImpl";

    public static final String ACTION_NOTIFICATION_SHOWB_IMPL = APP_PACKAGE_NAME + ".showBImpl";

    /**
     * Location codes 100 to 102 are passed unchanged to StorageUtil.getStorageDirectory through
     * getCurStorageDirectory.
     */
    public static final int STORAGE_LOCATION_INTERNAL_SDCARD = 100;

    public static final int STORAGE_LOCATION_EXTERNAL_SDCARD = 101;

    public static final int STORAGE_LOCATION_INTERNAL = 102;

    public static final String STORAGE_APK_PATH = "/" + STORAGE_DIR_NAME + "/update";


    public static File getCurStorageDirectory(int storageLocation) {
        return StorageUtil.getStorageDirectory(storageLocation);
    }

    public static String getFileDir(int storageLocation) {
        // File concatenation uses its path string, so a storage directory of /sdcard yields
        // /sdcard/com.cmcm.multiaccount/update; a null directory gives a string starting with
        // "null".
        return getCurStorageDirectory(storageLocation) + STORAGE_APK_PATH;
    }

    public static final String CHINA_CHANNEL_SYMBOL = "200000";
    public static final String DEFULAT_CHANNEL = "default";

    public static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";
    public static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME = "appclone_cloud_feature_config.json";
    public static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation.json";

    public static final String CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    public static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_setting_version.json";

    public static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation_version.json";

    public static final String CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_popup_setting_version.json";

    /**
     * All delays and intervals are in milliseconds; 12 * 60 * 60 * 1000 = 43,200,000, which fits
     * in int arithmetic before widening to long.
     */
    public static final long PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY = 1 * 1000;
    public static final long PULL_CLOUD_UPGRADE_SETTING_INTERVAL = 12 * 60 * 60 * 1000;

    /**
     * 1.5 * 1000 is computed as a double and cast to 1500 ms.
     */
    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY = (long) (1.5 * 1000);
    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL = 12 * 60 * 60 * 1000;

    public static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1 * 1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, still below the int limit, so the int product does not
     * overflow.
     */
    public static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 24 * 60 * 60 * 1000;

    public static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 24 * 60 * 60 * 1000;

    public static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1000;

    public static final long TRY_UPDATE_TIME_LIMIT = 24 * 60 * 60 * 1000;
    public static final boolean IS_MOBILE = true;
    /**
     * WifiStateManager saves network id -1 instead of the real id when the current SSID, with its
     * quotes trimmed, starts with this prefix.
     */
    public static final String KC_AP_PREFIX = "LBKC_";

    public static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";
}
