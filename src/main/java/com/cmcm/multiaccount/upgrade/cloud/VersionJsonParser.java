/*
 * Reads a version JSON file from the app's files directory and reports whether the upgrade
 * setting's MD5 differs from the one stored in UpgradePreference. A change is stored as soon as it
 * is seen, so a second call on the same file returns false, and the caller must act on the first
 * true result. A missing file, a null parse, a missing entry or a null MD5 gives false.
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

public class VersionJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_setting_version.json";
    private static VersionJsonParser sInstance;

    private String mJsonPath = null;

    private VersionJsonParser() {
        mJsonPath = SystemUtils.getAppContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    /**
     * Creates the instance on first use; the file path is fixed then from the app context.
     */
    public static VersionJsonParser getInstance() {
        if(sInstance == null) {
            sInstance = new VersionJsonParser();
        }
        return sInstance;
    }

    public boolean isUpgradeSettingVersionChanged() {
        if(mJsonPath == null) {
            return false;
        }

        boolean versionChanged = false;
        File versionFile = new File(mJsonPath);

        InputStream inputStream = null;
        try {
            if(versionFile.exists()) {
                inputStream = new FileInputStream(versionFile);
                VersionBean versionBean = JsonUtil.parseObject(IoUtils.readFully(inputStream), VersionBean.class);
                if(versionBean != null) {
                    String versionStr = versionBean.getUpgradeSettingVersion();
                    String lastUpgradeSettingVersion = UpgradePreference.getInstance().getLastUpgradeSettingVersion();
                    if(versionStr != null) {
                        LogUtils.LOGD("VersionJsonParser", "upgrade setting version: from " + lastUpgradeSettingVersion + " to " + versionStr);

                        // Example: stored X and file value Y gives true and stores Y; a second
                        // call compares Y with Y and gives false.
                        if (!versionStr.equals(lastUpgradeSettingVersion)) {
                            versionChanged = true;
                            UpgradePreference.getInstance().setLastUpgradeSettingVersion(versionStr);
                        }
                    }
                }
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return versionChanged;
    }
}
