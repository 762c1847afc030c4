/*
 * Parsed form of the popup-settings version file. A nested item's MD5 string acts as the version
 * marker that getUpgradeSettingVersion returns.
 */
package com.cmcm.multiaccount.upgrade.cloud;

public class PopupVersionBean {

    private VersionItemBean cloud_upgrade_popup_setting;

    public void setCloud_upgrade_popup_setting(VersionItemBean cloud_upgrade_popup_setting) {
        this.cloud_upgrade_popup_setting = cloud_upgrade_popup_setting;
    }

    public VersionItemBean getCloud_upgrade_popup_setting() {
        return cloud_upgrade_popup_setting;
    }

    public String getUpgradeSettingVersion() {
        // Null when the nested item is absent; otherwise its MD5, which may itself be null.
        return cloud_upgrade_popup_setting != null ? cloud_upgrade_popup_setting.getMD5() : null;
    }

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
