/*
 * A singleton that reads the downloaded feature-config JSON from the app's internal files
 * directory and caches the last bean that parsed successfully. Each getFeatureConfig call checks
 * the file again. A missing file clears the cache and returns null, while a failed parse keeps the
 * previous bean.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FeatureConfigJsonParser {
    private static FeatureConfigJsonParser mInstance;
    /**
     * Null when the files directory was unavailable at construction. getFeatureConfig tries to
     * build it again.
     */
    private String mCloudjsonpath = null;
    private static final String STORAGE_NAME = "appclone_cloud_feature_config.json";
    public FeatureConfigBean mFeatureConfigBean = null;

    private FeatureConfigJsonParser(Context context) {
        if(context.getFilesDir()!=null) {
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator
                    + STORAGE_NAME;
        }
    }

    public synchronized static FeatureConfigJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new FeatureConfigJsonParser(SystemUtils.getAppContext());
        }
        return mInstance;
    }

    /**
     * If the path is still null, it is built here. The method returns null while the files
     * directory remains unavailable.
     */
    public FeatureConfigBean getFeatureConfig() {
        if (null == mCloudjsonpath) {
            Context context = SystemUtils.getAppContext();
            if(context.getFilesDir()==null){
                return null;
            }
            mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }
        File file = new File(mCloudjsonpath);
        // Clearing the cache when the file is gone makes callers see null instead of a stale bean.
        if (!file.exists()) {
            mFeatureConfigBean = null;

        } else {
            updateFeatureConfig();
        }
        return mFeatureConfigBean;
    }

    /**
     * mFeatureConfigBean is replaced only when parsing yields a non-null bean. Unreadable content
     * leaves the earlier value in place, and exceptions are only printed.
     */
    private void updateFeatureConfig() {

        File file = new File(mCloudjsonpath);
        try {

            InputStream iso = null;
            if(file.exists()) {
                iso = new FileInputStream(file);
            }

            if(iso!=null) {
                byte[] ar = IoUtils.readFully(iso);
                FeatureConfigBean cloudSettings = JsonUtil.parseObject(ar, FeatureConfigBean.class);
                if (cloudSettings != null) {
                    mFeatureConfigBean = cloudSettings;
                    LogUtils.LOGD("FeatureConfigJsonParser", "FeatureConfigBean updated..");
                }
            }

            if (iso != null) {
                iso.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
