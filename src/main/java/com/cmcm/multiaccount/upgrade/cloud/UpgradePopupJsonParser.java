/*
 * Loads popup upgrade settings from a JSON file in the app's files directory and caches the parsed
 * PopupUpgradeSettings in a lazily made singleton. getUpgradPopupSettings clears the cache and
 * returns null when the file is absent, and re-parses when nothing is cached or the file's
 * last-modified time differs from the one recorded at the last parse; otherwise it returns the
 * cached object.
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

public class UpgradePopupJsonParser {

    private static UpgradePopupJsonParser mInstance;
    private String mCloudjsonpath = null;

    public PopupUpgradeSettings mPopupUpgradeSettings = null;
    private long mLastModifiedTime;
    private static final String STORAGE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    private UpgradePopupJsonParser(Context context) {
        mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static synchronized UpgradePopupJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradePopupJsonParser(SystemUtils.getAppContext());
        }
        return mInstance;
    }

    public PopupUpgradeSettings getUpgradPopupSettings() {
        File cloudjsonfile = new File(mCloudjsonpath);
        if(mCloudjsonpath == null || !cloudjsonfile.exists()) {
            // 未找到升级提醒配置表
            mPopupUpgradeSettings = null;
            return null;
        }
        long modifiedTime = cloudjsonfile.lastModified();

        // Reparses when nothing is cached or the file was modified since the last parse.
        if (mPopupUpgradeSettings == null || modifiedTime != mLastModifiedTime) {
            updateUpgradeSetting();
            // Recorded even when parsing failed and an older object is still cached, so that file
            // is not read again until its modified time changes; with nothing cached, the next
            // call still retries.
            mLastModifiedTime = modifiedTime;
        }
        return mPopupUpgradeSettings;
    }

    private void updateUpgradeSetting() {
        File cloudjsonfile = new File(mCloudjsonpath);
        try {
            InputStream inputStream = null;
            if (cloudjsonfile.exists()) {
                inputStream = new FileInputStream(cloudjsonfile);
            }

            if (inputStream != null) {
                // A null result keeps the previous object; exceptions are caught and printed
                // below.
                PopupUpgradeSettings upgradingSettings = JsonUtil.parseObject(IoUtils.readFully(inputStream), PopupUpgradeSettings.class);
                if (upgradingSettings != null) {
                    mPopupUpgradeSettings = upgradingSettings;
                    LogUtils.LOGD("UpgradePopupJsonParser", "AppUpgradeBean updated..");
                }
            }

            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
