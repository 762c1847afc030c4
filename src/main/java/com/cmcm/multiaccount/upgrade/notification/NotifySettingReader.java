/*
 * Loads NotifySetting from JSON, preferring a copy in the app's private files over the default
 * bundled in the assets, and caches whichever copy loads. getNotifySetting and getInstance are
 * synchronized, so concurrent first calls share one instance and do not parse the files at the
 * same time.
 */
package com.cmcm.multiaccount.upgrade.notification;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.IOException;
import java.io.InputStream;

public class NotifySettingReader {
    private static final String LOCAL_NOTIFY_SETTING_FILE_NAME = "local_notify_setting_ml.json";
    private static final String CLOUD_NOTIFY_SETTING_SAVE_FILE_NAME = "cloud_notify_setting_ml.json";
    private static NotifySettingReader sInstance;

    private Context mContext;
    private NotifySetting mDefaultNotifySetting;
    private NotifySetting mCloudNotifySetting;

    public static synchronized NotifySettingReader getInstance() {
        if (sInstance == null) {
            sInstance = new NotifySettingReader();
        }
        return sInstance;
    }

    private NotifySettingReader() {
        mContext = SystemUtils.getAppContext();
    }

    /**
     * 在assets目录下读取配置文件
     */
    private void initDefaultSetting() {
        InputStream is = null;
        try {
            is = mContext.getAssets().open(LOCAL_NOTIFY_SETTING_FILE_NAME);
            // Any failure here, from a missing asset to unparsable JSON, is swallowed and leaves
            // mDefaultNotifySetting null, so getNotifySetting returns null and tries again on its
            // next call.
            byte[] s = IoUtils.readFully(is);
            mDefaultNotifySetting = JsonUtil
                    .parseObject(s, NotifySetting.class);
        } catch (Exception ignored) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * cloud set中获取配置
     */
    private void initCloudNotifySetting() {
        InputStream is = null;
        try {
            is = mContext.openFileInput(CLOUD_NOTIFY_SETTING_SAVE_FILE_NAME);
            byte[] s = IoUtils.readFully(is);
            mCloudNotifySetting = JsonUtil
                    .parseObject(s, NotifySetting.class);
        } catch (Exception e) {
            // A missing or unreadable cloud file only logs and leaves mCloudNotifySetting null, so
            // the asset default is used instead.
            LogUtils.LOGD("NotifySettingReader", "no cloud notification setting found");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized NotifySetting getNotifySetting() {
        // The cloud file is tried again on every call until one parse succeeds. After that, the
        // cached object is returned even if the file is later rewritten, and the asset default is
        // no longer consulted.
        if (mCloudNotifySetting == null) {
            initCloudNotifySetting();
        }

        if (mCloudNotifySetting != null) {
            return mCloudNotifySetting;
        } else {
            if (mDefaultNotifySetting == null) {
                initDefaultSetting();
            }
            return mDefaultNotifySetting;
        }
    }
}
