/*
 * Holds the upgrade-setting entry of the version file; getUpgradeSettingVersion gives that entry's
 * MD5 string, or null when the entry is absent.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class VersionBean {
    private VersionItemBean cloud_upgrade_setting;

    public void setCloud_upgrade_setting(VersionItemBean cloud_upgrade_setting) {
        this.cloud_upgrade_setting = cloud_upgrade_setting;
    }

    public VersionItemBean getCloud_upgrade_setting() {
        return cloud_upgrade_setting;
    }

    public String getUpgradeSettingVersion() {
        return cloud_upgrade_setting != null ? cloud_upgrade_setting.getMD5() : null;
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing VersionBean.
     */
    public class VersionItemBean {
        private String MD5;


        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public String getMD5() {
            return MD5;
        }
    }

}
