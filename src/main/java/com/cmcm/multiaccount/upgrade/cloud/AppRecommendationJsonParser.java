/*
 * Lazily creates one shared instance that loads the recommendation settings from a JSON file in
 * the app's files directory and caches them. getAppRecommendation parses the file again only when
 * nothing is cached, or when the modify time in CommonPreferencesManager is newer than the time
 * recorded at the last read. A missing file drops the cache and returns null.
 * updateAppRecommendation performs the read, and if parsing yields null or throws, the previous
 * cache is kept.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AppRecommendationJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation.json";
    private static AppRecommendationJsonParser mInstance;
    /**
     * Null when the files directory was unavailable at construction; getAppRecommendation tries to
     * build the path again.
     */
    private String mCloudjsonpath= null;
    public AppRecommendationSettings mAppRecommendationSettings = null;
    private long mLastUpdateTime;

    private AppRecommendationJsonParser(Context context) {
        if (context.getFilesDir() != null) {
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() +
                    File.separator + STORAGE_NAME;
        }
    }

    /**
     * Synchronized on the class, so two threads cannot both see null and each create an instance.
     */
    public synchronized static AppRecommendationJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new AppRecommendationJsonParser(
                    SystemUtils.getAppContext());
        }
        return mInstance;
    }

    public AppRecommendationSettings getAppRecommendation() {
        if (mCloudjsonpath == null) {
            Context context = SystemUtils.getAppContext();
            if (context.getFilesDir() != null) {
                mCloudjsonpath = context.getFilesDir().getAbsolutePath() +
                        File.separator + STORAGE_NAME;
            } else {
                return null;
            }
        }
        File file = new File(mCloudjsonpath);
        if (file != null && file.exists()) {
            long lastCheckAppRecommendationModifyTime = CommonPreferencesManager.getInstance()
                    .getLastCheckAppRecommendationModifyTime();
            // Example: settings cached at time 100 with a stored time of 150 gives 100 < 150, so
            // the file is parsed and 150 is recorded. A later call while 150 is still stored skips
            // the read.
            if (mAppRecommendationSettings == null || mLastUpdateTime < lastCheckAppRecommendationModifyTime) {
                updateAppRecommendation();
                // Recorded even when parsing kept the old settings, so the file is not parsed
                // again until the stored time changes.
                mLastUpdateTime = lastCheckAppRecommendationModifyTime;
            }
        } else {
            // Only the cache is cleared and mLastUpdateTime stays, so if the file appears again it
            // is read because the cache is null.
            mAppRecommendationSettings = null;
        }
        return mAppRecommendationSettings;
    }

    private void updateAppRecommendation() {
        File file = new File(mCloudjsonpath);
        try {
            InputStream is = null;
            if (file.exists()) {
                is = new FileInputStream(file);
            }
            if (is != null) {
                AppRecommendationSettings AppRecommendationSettings =
                        JsonUtil.parseObject(IoUtils.readFully(is), AppRecommendationSettings.class);
                // A null parse result leaves the previously cached settings in place.
                if (AppRecommendationSettings != null) {
                    mAppRecommendationSettings = AppRecommendationSettings;
                    LogUtils.LOGD("AppRecommendationJsonParser", "AppRecommendationSettings updated..");
                }
            }
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
