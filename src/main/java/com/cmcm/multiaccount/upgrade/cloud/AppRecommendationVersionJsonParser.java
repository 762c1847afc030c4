/*
 * Shared instance that reads the recommendation version file from the files directory and compares
 * its MD5 with the one saved in UpgradePreference. isUpgradeSettingVersionChanged returns true
 * only when the file exists, parses, carries a non-null MD5, and that MD5 differs from the saved
 * one. In that case it also saves the new MD5, so a second call on the same file returns false.
 * The check and the save happen in one call.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 解析应用推荐的云端版本文件，版本号取自 cloud_app_recommendation 的 MD5
 */
public class AppRecommendationVersionJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation_version.json";
    private static AppRecommendationVersionJsonParser sInstance;
    private String mJsonPath;

    private AppRecommendationVersionJsonParser() {
        // The path is fixed here and never rebuilt later.
        mJsonPath = SystemUtils.getAppContext().getFilesDir().getAbsolutePath()
                + File.separator + STORAGE_NAME;
    }

    public static AppRecommendationVersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new AppRecommendationVersionJsonParser();
        }
        return sInstance;
    }

    public boolean isUpgradeSettingVersionChanged() {
        boolean versionChanged = false;
        if (mJsonPath != null) {
            File file = new File(mJsonPath);
            try {
                if (file != null && file.exists()) {
                    InputStream is = new FileInputStream(file);
                    AppRecommendationVersionBean appRecommendationVersionBean =
                            JsonUtil.parseObject(
                                    IoUtils.readFully(is),
                                    AppRecommendationVersionBean.class);
                    if (appRecommendationVersionBean != null) {
                        String upgradeSettingVersion = appRecommendationVersionBean
                                .getUpgradeSettingVersion();
                        String lastAppRecommendationVersion = UpgradePreference.getInstance()
                                .getLastAppRecommendationVersion();
                        if (upgradeSettingVersion != null) {
                            LogUtils.LOGD("AppRecommendationVersionJsonParser",
                                    "upgrade setting version: from "
                                            + lastAppRecommendationVersion
                                            + " to " + upgradeSettingVersion);
                            // Example: saved "a1" and file "b2" give true and save "b2"; the next
                            // call compares "b2" with "b2" and returns false. With nothing saved
                            // yet (null), any non-null MD5 counts as a change.
                            if (!upgradeSettingVersion.equals(lastAppRecommendationVersion)) {
                                versionChanged = true;
                                UpgradePreference.getInstance()
                                        .setLastAppRecommendationVersion(upgradeSettingVersion);
                            }
                        }
                    }
                    is.close();
                }
            } catch (IOException e) {
                // An IOException from reading or parsing is only printed; the method returns
                // whatever versionChanged held, which is false unless the new version was already
                // saved.
                e.printStackTrace();
            }
        }
        return versionChanged;
    }

}
