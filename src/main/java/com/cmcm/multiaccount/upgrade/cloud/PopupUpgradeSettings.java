/*
 * Data bean for an upgrade offered through a popup. It carries the target version code and name,
 * the APK size, MD5 and download URL, explanation entries, a notify interval, and low and high
 * version bounds for the forced dialog. Every field is plain state set through setters. Only
 * getApkName derives a value.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

public class PopupUpgradeSettings {

    private long versionCode;
    private String versionName;
    private long forceDialogVersionLow;
    private long forceDialogVersionHigh;
    private int apkSize;
    private String apkMD5;
    private String apkUrl;
    private List<NewVersionExplainBean> newVersionExplain;

    private int notifyInterval;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }


    public long getForceDialogVersionLow() {
        return forceDialogVersionLow;
    }

    public void setForceDialogVersionLow(long forceDialogVersionLow) {
        this.forceDialogVersionLow = forceDialogVersionLow;
    }

    public long getForceDialogVersionHigh() {
        return forceDialogVersionHigh;
    }

    public void setForceDialogVersionHigh(long forceDialogVersionHigh) {
        this.forceDialogVersionHigh = forceDialogVersionHigh;
    }

    public int getApkSize() {
        return apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public String getApkMD5() {
        return apkMD5;
    }

    public void setApkMD5(String apkMD5) {
        this.apkMD5 = apkMD5;
    }

    public List<NewVersionExplainBean> getNewVersionExplain() {
        return newVersionExplain;
    }

    public void setNewVersionExplain(List<NewVersionExplainBean> newVersionExplain) {
        this.newVersionExplain = newVersionExplain;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public int getNotifyInterval() {
        return notifyInterval;
    }

    public void setNotifyInterval(int notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public String getApkName() {
        return apkUrl == null ? null : apkUrl.substring(apkUrl.lastIndexOf("/"), apkUrl.length());
    }
}
