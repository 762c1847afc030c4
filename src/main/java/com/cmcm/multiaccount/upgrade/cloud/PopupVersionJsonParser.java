/*
 * A singleton that checks whether the downloaded popup-settings version file carries an MD5
 * different from the one last saved in UpgradePreference. When it does, the new MD5 is saved
 * straight away. A given change is therefore reported once, and later calls return false until the
 * file's MD5 changes again.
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
import java.io.IOException;
import java.io.InputStream;

public class PopupVersionJsonParser {

    private String mJsonPath;
    private static final String STORAGE_NAME = "appclone_cloud_popup_setting_version.json";
    private static PopupVersionJsonParser sInstance;


    private PopupVersionJsonParser() {
        Context context = SystemUtils.getAppContext();
        mJsonPath = context.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static PopupVersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new PopupVersionJsonParser();
        }
        return sInstance;
    }

    /**
     * Returns false when the file is missing, parses to null, has a null version, or matches the
     * saved one. For example, with "a1" saved and "b2" in the file, it returns true and saves
     * "b2", and the next call returns false. The check itself consumes the change.
     */
    public boolean isUpgradeSettingVersionChanged() {
        boolean result = false;
        if (mJsonPath != null) {
            File file = new File(mJsonPath);
            try {
                if (file.exists()) {
                    InputStream iso = new FileInputStream(file);

                    byte[] ar = IoUtils.readFully(iso);
                    PopupVersionBean cloudSettings = JsonUtil.parseObject(ar, PopupVersionBean.class);
                    if (cloudSettings != null) {
                        String lastversion = cloudSettings.getUpgradeSettingVersion();
                        String lastsaveversion = UpgradePreference.getInstance().getLastUpgradePopupSettingVersion();
                        if (lastversion != null) {
                            LogUtils.LOGD("PopupVersionJsonParser", "upgrade setting version: from " + lastsaveversion +
                                    " to " + lastversion);
                            if (!lastversion.equals(lastsaveversion)) {
                                result = true;
                                UpgradePreference.getInstance().setLastUpgradePopupSettingVersion(lastversion);
                            }
                        }
                    }

                    iso.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
