/*
 * Loads upgrade settings from a JSON file in the app's files directory into an UpgradingSettings
 * object cached by a lazily made singleton. getUpgradingSettings re-reads the file when nothing is
 * cached or more than a minute has passed since the last good parse, whose time is kept in
 * UpgradePreference; otherwise it returns the cached object. A missing file or a null parse keeps
 * the earlier object, which can be null.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UpgradeJsonParser {

    private static UpgradeJsonParser mInstance;
    private String mCloudjsonpath = null;

    public UpgradingSettings mUpgradingSettings = null;
    private static final String STORAGE_NAME = "appclone_cloud_upgrade_setting_ml.json";

    private UpgradeJsonParser(Context context) {
        mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static synchronized UpgradeJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeJsonParser(SystemUtils.getAppContext());
        }
        return mInstance;
    }

    public UpgradingSettings getUpgradingSettings() {
        if (mUpgradingSettings == null || isUpSettingOverOneMin()) {
            updateUpgradeSetting();
        } else {
            LogUtils.LOGD("UpgradeJsonParser", "new upgrade setting not over one min, using old setting");
        }
        return mUpgradingSettings;
    }

    private boolean isUpSettingOverOneMin() {
        long nowTime = System.currentTimeMillis();
        long lastParserSettingTime = UpgradePreference.getInstance().getLastParserJsonTime();
        // 60,000 ms. Example: parsed at t, a call at t+30,000 uses the cache and one at t+61,000
        // re-reads. The time moves only on a good parse, so after a failed read each later call
        // retries.
        return nowTime - lastParserSettingTime > 1000 * 60;
    }

    private void updateUpgradeSetting() {
        if (mCloudjsonpath == null) {
            return;
        }

        File cloudjsonfile = new File(mCloudjsonpath);
        try {
            InputStream inputStream = null;
            if (cloudjsonfile.exists()) {
                inputStream = new FileInputStream(cloudjsonfile);
            }
            if (inputStream != null) {
                // The whole file is read before parsing; any exception here is caught below and
                // leaves the cache as it was.
                UpgradingSettings upgradingSettings = JsonUtil.parseObject(IoUtils.readFully(inputStream), UpgradingSettings.class);
                if (upgradingSettings != null) {
                    mUpgradingSettings = upgradingSettings;
                    UpgradePreference.getInstance().setLastParserJsonTime(System.currentTimeMillis());
                    LogUtils.LOGD("UpgradeJsonParser", "UpgradingSettings updated..");
                }
            }
            if(inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
