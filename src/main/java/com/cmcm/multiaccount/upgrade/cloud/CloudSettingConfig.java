/*
 * Holds the list of per-channel config entries parsed from JSON and picks one entry by channel
 * name. A static check at class load decides whether every lookup is redirected to the "test"
 * channel.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.os.Environment;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudSettingConfig {

    private List<CloudConfigBean> cloud_config = new ArrayList<CloudConfigBean>();

    /**
     * Set once when the class is loaded, so a marker folder created later takes effect only after
     * the process restarts.
     */
    private static boolean IS_CLOUD_TEST;

    // A "CloudTest" marker folder on external storage forces the "test" channel
    static {
        if (new File(Environment.getExternalStorageDirectory(),
                SystemUtils.getAppContext().getPackageName() + "/CloudTest").exists()) {
            IS_CLOUD_TEST = true;
        } else {
            IS_CLOUD_TEST = false;
        }
    }

    public List<CloudConfigBean> getCloud_config() {
        return cloud_config;
    }

    public void setCloud_config(List<CloudConfigBean> cloud_config) {
        this.cloud_config = cloud_config;
    }

    /**
     * Returns the first entry whose channel equals the argument exactly. Returns null when the
     * list is null or empty, the channel is empty, or nothing matches. In test mode the passed
     * channel is ignored.
     */
    public CloudConfigBean getCloudConfigBeanByChannel(String channel) {
        if (IS_CLOUD_TEST) {
            channel = "test";
        }
        if (cloud_config != null && cloud_config.size() > 0 && !TextUtils.isEmpty(channel)) {
            for (CloudConfigBean config : cloud_config) {
                if (channel.equals(config.getChannel())) {
                    return config;
                }
            }
        }
        return null;
    }

}
