/*
 * Background thread that, when SystemUtils.isOutsideChannelRange() is true, reads the popup
 * upgrade settings and asks UpgradeDownloader to fetch the configured APK. A download is requested
 * only if the settings exist and carry a URL, the installed versionCode is at or below the
 * configured threshold, and no file with the expected MD5 is already at the save path. The static
 * isAPKDownloading flag skips a run while another is in progress and is cleared on every exit
 * path.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.SystemUtils;
import com.cmcm.support.util.FileMd5;

import java.io.File;
import java.io.IOException;

/**
 * 在后台下载服务器端配置的升级APK
 */
public class AppDialogBackgroundDownloadTask extends Thread {
    private static String TAG = AppDialogBackgroundDownloadTask.class.getSimpleName();
    private Context mContext;
        /**
         * Shared by all instances; it is set at the start of run and reset before each return.
         */
        public static boolean isAPKDownloading = false;


    public AppDialogBackgroundDownloadTask(){
        mContext = SystemUtils.getAppContext();
     }

    @Override
    public void run(){
        if(!isAPKDownloading){
            isAPKDownloading = true;

            if( SystemUtils.isOutsideChannelRange()){
                PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
                if(null == settings){
                    LogUtils.LOGD(TAG,"isDomesticVer and json is not proper yet...");
                    isAPKDownloading = false;
                    return;
                }


                String strUrl = settings.getApkUrl();
                long verLow = settings.getForceDialogVersionLow();
                String apkMd5 = settings.getApkMD5();
                if(TextUtils.isEmpty(strUrl)){
                    isAPKDownloading = false;
                    LogUtils.LOGD(TAG,"isDomesticVer and url is not proper yet...");
                    return;
                }

                if(!ifCurrApkVerIsLow(verLow)){
                    isAPKDownloading = false;
                    LogUtils.LOGD(TAG,"isDomesticVer and apk ver is high enough...");
                    return;
                }

                String savePath = UpgradeDownloader.getInstance(SystemUtils.getAppContext()).getSavePath();
                File file = new File(savePath);
                try {
                    // A file whose MD5 matches is reused; an IOException while hashing is printed,
                    // and the download still goes ahead.
                    if(file.exists() && FileMd5.getMd5(file).equals(apkMd5)){
                                    LogUtils.LOGD(TAG,"isDomesticVer and apk file is already exists and fine...");
                                            isAPKDownloading = false;
                                            return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                LogUtils.LOGD(TAG,"isDomesticVer and downloadUpgradeApp is called...");
                UpgradeDownloader.getInstance(SystemUtils.getAppContext()).downloadUpgradeApp(strUrl, apkMd5);


            }

            // Cleared once downloadUpgradeApp returns, so the flag covers the run only up to that
            // call's return.
            isAPKDownloading = false;
        }

    }


    /**
     * Returns true when the installed versionCode is at most verLow: 50 with verLow 50 gives true,
     * and 51 gives false. A threshold below 1 or a missing package gives false.
     */
    private boolean ifCurrApkVerIsLow(long verLow){
        boolean result = false;
        if(verLow<1){
            return result;
        }
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return result;
        }
        long currVer = info.versionCode;


        LogUtils.LOGD("AutoDownloadTask", "current ver=" + currVer + ", verlow" + verLow );
        if(currVer <= verLow){
            result = true;
        }else{
            LogUtils.LOGD("AutoDownloadTask", "当前SD card中apk足够新 退出");
        }
        return result;
    }


}
