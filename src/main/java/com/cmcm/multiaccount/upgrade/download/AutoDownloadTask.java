/*
 * Runs as a background thread that picks one upgrade APK from the notification-upgrade and
 * popup-upgrade cloud settings and downloads it into the internal download directory over WiFi
 * only. run() loads both settings, checks each for a usable URL and a matching installed version,
 * and takes the newer file by the version code parsed from the file names. It skips the download
 * when a parseable APK with that name already exists; otherwise it empties the directory and calls
 * startDownload, which retries getContent. The static isAPKDownloading flag is shared by every
 * instance, so a run that starts while another is active returns at once. The apkName field must
 * be set before getApkFilePath or getContent is used.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradeJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradingSettings;
import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.net.HttpConnector;
import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.utils.PackageHelper;
import com.cmcm.multiaccount.utils.SystemUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.CRC32;

public class AutoDownloadTask extends Thread {
    private Context mContext = SystemUtils.getAppContext();
    /**
     * Filled by getJsonSettings from the notification-upgrade parser; may stay null when only the
     * popup settings exist.
     */
    private UpgradingSettings mSetting = null;
    /**
     * Filled by getJsonSettings from the popup-upgrade parser; may be null independently of
     * mSetting.
     */
    private PopupUpgradeSettings mPopupSetting = null;
    /**
     * Holds the last positive threshold passed to ifCurrApkVerIsLow; it is stored only for
     * logging.
     */
    private long verlow = 0;
    /**
     * Chosen in run() from one of the two settings; empty until then.
     */
    private String apkUrl = "";
    /**
     * Last path segment of apkUrl; openFile and getApkFilePath both build the target file from it,
     * so it must be set first.
     */
    private String apkName = "";
    private long mDownLoadTimeOut = 1000 * 60 * 2; // 下载APK的超时时间，2分钟

    /**
     * Updated by startDownload after each attempt to FAILED or DOWNED; it is never reset to NONE
     * or set to LOADING here.
     */
    private DownLoadStatue mDownLoadStatue = DownLoadStatue.NONE;

    // 下载线程的当前状态
    public enum DownLoadStatue {
        NONE, LOADING, DOWNED, FAILED
    }

    public void run() {
        LogUtils.LOGD("AutoDownloadTask", "Start AutoDownloadTask");

        // Every early return below clears isAPKDownloading again, so a failed check does not block
        // later runs.
        if (isAPKDownloading) {
            LogUtils.LOGD("AutoDownloadTask", "Already in downloading progress...");
            return;
        }
        isAPKDownloading = true;
        // Dir is static and reassigned on each run; a null or empty result aborts before any
        // setting is read.
        Dir = Constants.getFileDir(Constants.STORAGE_LOCATION_INTERNAL_SDCARD);
        if (Dir == null || Dir.length() == 0) {
            LogUtils.LOGD("AutoDownloadTask", "Download dir not exist: " + Dir);
            isAPKDownloading = false;
            return;
        }

        // Both settings must be loaded before goodForNotification and goodForPopup, which
        // dereference them.
        if (!getJsonSettings()) {
            LogUtils.LOGD("AutoDownloadTask", "Failed to get JSON settings");
            isAPKDownloading = false;
            return;
        }
        // 获取apk的名字 如果无法获取 则认为无效
        if (goodForNotification()) {
            // When both sources qualify, the higher file-name version code wins; on a tie, or when
            // neither name parses (both -1), the popup URL is used.
            if (goodForPopup()) {
                long version1 = getVercodeFromFilename(getApkName(mSetting.getApkUrl()));
                long version2 = getVercodeFromFilename(getApkName(mPopupSetting.getApkUrl()));
                LogUtils.LOGD("AutoDownloadTask", "version1: " + version1 + ", version2: " + version2);
                if (version1 > version2) {
                    apkUrl = mSetting.getApkUrl();
                    apkName = getApkName(apkUrl);
                } else {
                    apkUrl = mPopupSetting.getApkUrl();
                    apkName = getApkName(apkUrl);                    
                }
            } else {
                apkUrl = mSetting.getApkUrl();
                apkName = getApkName(apkUrl);
            }
        } else if (goodForPopup()) {
            apkUrl = mPopupSetting.getApkUrl();
            apkName = getApkName(apkUrl);
        } else {
            isAPKDownloading = false;
            return;
        }
        LogUtils.LOGD("AutoDownloadTask", "apkUrl is " + apkUrl);

        // The check uses apkName just chosen, so an existing valid file with the same name counts
        // as already downloaded.
        if (isApkFileAvaliable(mContext, getApkFilePath())) {
            LogUtils.LOGD("AutoDownloadTask", "文件系统中已存在与可用的的apk文件，无需重新下载");
            isAPKDownloading = false;
            return;
        }
        LogUtils.LOGD("AutoDownloadTask", "开始下载之前先清除目标文件夹");
        // Only plain files are removed, so an older APK under a different name does not remain
        // beside the new one.
        clearFileUnderDownloadDir(new File(Dir));

        // 开始下载，一共2次尝试
        startDownload(apkUrl, apkName, mDownLoadTimeOut, 2);
        isAPKDownloading = false;
    }

    // 仅在WiFi下下载指定的网址资源，最多尝试trytime次
    private boolean startDownload(String url, String apkname, long mmaxtimeout, int trytime) {
        boolean bflag = false;
        String msg = null;

        // With trytime 2: a failed first attempt sleeps 150 ms and tries once more; success breaks
        // out before the sleep.
        for (int i = 0; i < trytime; ++i) {

            if (NetWorkConnectUtil.isNetworkAvailable(mContext) && NetWorkConnectUtil.isWiFiActive(mContext)) {
                msg = getContent(url);
            } else {
                LogUtils.LOGD("AutoDownloadTask", "no wifi do not down load..");
                msg = null;
            }
            // 如果下载消息为空,说明下载失败
            if (msg == null || msg.equals("")) {
                LogUtils.LOGD("AutoDownloadTask", "download failed");
                mDownLoadStatue = DownLoadStatue.FAILED;
            }
            // 否则退出下载段
            else {
                // 下载成功
                LogUtils.LOGD("AutoDownloadTask", "download successed");
                mDownLoadStatue = DownLoadStatue.DOWNED;
                break;
            }
            // 产生延时
            try {
                Thread.sleep(150);
            } catch (Exception e) {
            }
        }

        // 判断是否下载成功
        if (msg != null) {
            LogUtils.LOGD("AutoDownloadTask", "APK is OK..");
            bflag = true;
        } else {
            LogUtils.LOGD("AutoDownloadTask", "APK is failed..");
            bflag = false;
        }
        return bflag;
    }

    // 将指定的网页资源下载，并存储到指定的文件中
    private String getContent(String urls) {
        // Byte count written so far; it also sets the start offset, which is always 0 here, so
        // every download writes from the beginning.
        int portion = 0;
        HttpURLConnection urlcon = null;
        InputStream sis = null;
        RandomAccessFile randomFile = null;
        File file = null;
        try {
            LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => URL=" + urls);

            // 通过HttpConnector连接对应的网址
            URL url = new URL(urls);
            HttpURLConnection tempcon = HttpConnector.getHttpURLConnection(url);
            if (tempcon == null) {
                return null;
            }
            urlcon = tempcon;
            // Connect and read each get 60 s; these bound single network waits, while
            // mDownLoadTimeOut bounds the whole loop.
            urlcon.setConnectTimeout(60000);
            urlcon.setReadTimeout(60000);

            // 判断是否存在对应的连接
            if (urlcon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 准备保存APK的目标文件
                file = openFile(apkName);
                if (file == null)
                    return null;
                LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => file=" + file.getAbsolutePath());
                LogUtils.LOGD("AutoDownloadTask", "download start..");
                // 获取内容长度,用于计算下载进度
                int urlsize = urlcon.getContentLength();

                // 打开目标文件，从头开始写入
                randomFile = new RandomAccessFile(file.getPath(), "rw");
                randomFile.seek(portion);
                sis = urlcon.getInputStream();
                // 循环写入文档
                int com_size = ConnectionChangedReceiver.getDownloadBufferSize(SystemUtils.getAppContext());
                byte[] bts;
                try {
                    bts = new byte[com_size];
                } catch (OutOfMemoryError e) {
                    bts = new byte[1024];
                }
                int size = 0;
                boolean checkfile = true;
                CRC32 mcrc = new CRC32();
                // The timeout clock starts here, after the connection and response code, so
                // connect time is not counted.
                long nowTime = System.currentTimeMillis();
                while ((size = sis.read(bts)) != -1) {
                    // WiFi is checked again before each chunk because the connection may switch to
                    // mobile data mid-download.
                    if (!NetWorkConnectUtil.isNetworkAvailable(mContext)
                            || !NetWorkConnectUtil.isWiFiActive(mContext)) {
                        // 不支持断点续传,网络断开后删除已下载的部分
                        file.delete();
                        file = null;
                        LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => network stopped download file!");
                        break;
                    }
                    // Only the first chunk is inspected: its first 1024 bytes are decoded as
                    // UTF-8, trimmed and lowercased to spot an error page served instead of the
                    // APK. This copy needs a buffer of at least 1024 bytes; a smaller one makes
                    // arraycopy throw, which the outer catch turns into null.
                    if (checkfile) {
                        byte[] bt = new byte[1024];
                        System.arraycopy(bts, 0, bt, 0, bt.length);

                        String firststr = new String(bt, "UTF-8").trim();
                        if (firststr.toLowerCase(Locale.ENGLISH).startsWith("<html>")
                                || firststr.toLowerCase(Locale.ENGLISH).startsWith("<head>")
                                || firststr.toLowerCase(Locale.ENGLISH).startsWith("<?xml")) {
                            // 文件格式错误
                            file.delete();
                            file = null;
                            break;
                        }
                        checkfile = false;
                    }

                    // 进行写入
                    portion += size;
                    // Example: with 5,000,000 bytes total and 500,000 written, progress is 10 and
                    // is logged; the integer cast means only chunks that land on an exact multiple
                    // of ten are logged.
                    int progress = (int) ((((double) portion) / urlsize) * 100);// 下载进度
                    if (progress % 10 == 0) {
                        LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => progress=" + progress);
                    }
                    randomFile.write(bts, 0, size);
                    // The CRC is accumulated but its value is not read afterwards.
                    mcrc.update(bts, 0, size);
                    // A 10 ms pause after every chunk throttles the transfer and also lengthens
                    // the time counted against the timeout.
                    Thread.sleep(10);

                    // Checked only after a chunk is written, so a single slow read can run past
                    // the two-minute limit before the file is dropped.
                    if ((System.currentTimeMillis() - nowTime) > mDownLoadTimeOut) {
                        file.delete();
                        file = null;
                        break;
                    }

                }
                // file is nulled on every abort path, so a non-null file here means the stream
                // ended normally.
                if (file != null) {
                    return file.getPath();
                } else
                    return null;
            }
            // 表示对应的连接失败
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => Error=" + e.getMessage());
            return null;
        } finally {
            // Closing runs on every return path, including the early nulls, and close errors are
            // only printed.
            try {
                if (sis != null)
                    sis.close();
                if (randomFile != null)
                    randomFile.close();
                if (urlcon != null)
                    urlcon.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // 准备APK的目标文件，删除同名旧文件
    private File openFile(String filename) {
        String tmpDir = Constants.getFileDir(Constants.STORAGE_LOCATION_INTERNAL_SDCARD);
        File sdDir = new File(tmpDir);
        if (!sdDir.exists()) {
            LogUtils.LOGD("AutoDownloadTask", "fileDir is no exists!");
            if (!sdDir.mkdirs()) {
                return null;
            }
        }
        if (filename != null) {
            File file = new File(tmpDir, filename);
            file.delete();
            return file;
        }
        return null;
    }

    /**
     * Deletes regular files directly inside dir, not subdirectories or their contents; returns
     * true only when the directory listing succeeded, whatever the delete results were.
     */
    private boolean clearFileUnderDownloadDir(File dir) {
        boolean result = false;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * If getFileDir returns null, the path begins with the text "null".
     */
    public String getApkFilePath() {
        String dir = Constants.getFileDir(Constants.STORAGE_LOCATION_INTERNAL_SDCARD);
        return dir + File.separator + apkName;
    }

    /**
     * Succeeds when at least one of the two settings parsed; callers must still null-check each
     * one.
     */
    private boolean getJsonSettings() {
        mSetting = UpgradeJsonParser.getInstance().getUpgradingSettings();
        mPopupSetting = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (mSetting == null && mPopupSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "json解析失败 退出");
            return false;
        }
        return true;
    }

    /**
     * Returns null for an empty URL or one without "CMAppClone-"; otherwise returns the trimmed
     * text after the last slash. Example: ".../V1-CMAppClone-2.0.0-130711143033.apk" gives
     * "V1-CMAppClone-2.0.0-130711143033.apk".
     */
    private String getApkName(String url) {

        String result = null;

        if (url == null || url.length() < 1) {
            LogUtils.LOGD("AutoDownloadTask", "json解析apkUrl结果有问题 退出");
            return null;
        }

        // apkUrl 形如 .../V1-CMAppClone-2.0.0-130711143033.apk
        int index = url.indexOf("CMAppClone-");
        result = index < 0 ? "" : url.substring(index, url.length());

        if (!result.startsWith("CMAppClone-")) {
            LogUtils.LOGD("AutoDownloadTask", "由apkUrl获取version有问题 退出");
            return null;
        }

        // 保存为URL的文件名，即UpgradeDialogWrapper查找的名字；去除首尾空白
        result = url.substring(url.lastIndexOf("/") + 1).trim();
        return result;
    }

    /**
     * Returns true when the installed versionCode is less than or equal to the threshold. A
     * threshold below 1 means no upgrade is wanted, and a lookup failure also returns false.
     */
    private boolean ifCurrApkVerIsLow(long verlow) {
        if (verlow < 1) {
            return false;
        }
        this.verlow = verlow;

        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        long cur_ver = info.versionCode;
        LogUtils.LOGD("AutoDownloadTask", "current ver=" + cur_ver + ", verlow" + this.verlow);

        if (cur_ver > this.verlow) {
            LogUtils.LOGD("AutoDownloadTask", "当前SD card中apk足够新 退出");
            return false;
        } else {
            return true;
        }

    }

    private static String Dir = "";
    public static boolean isAPKDownloading = false;

    /**
     * A file counts as usable only if it exists and PackageManager can read package info from it
     * as an archive; any exception during parsing counts as unusable.
     */
    public static boolean isApkFileAvaliable(Context context, String filePath) {
        boolean result = false;
        if (new File(filePath).exists()) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo == null) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
            if (!result) {
                LogUtils.LOGD("PackageArchiveInfo", filePath + " 包解析错误..");
            } else {
                LogUtils.LOGD("PackageArchiveInfo", filePath + " 包解析正确..");
            }
        } else {
            result = false;
            LogUtils.LOGE("PackageArchiveInfo", "apk file not exists..");
        }
        return result;
    }

    /**
     * Takes the text after the first hyphen, drops its first character and cuts at the next
     * hyphen; only a seven-character result is parsed. Example: "x-V1234567-y.apk" gives
     * "V1234567-y.apk", then "1234567". Any other length, a null name or a missing hyphen yields
     * -1.
     */
    private long getVercodeFromFilename(String fileName) {
        long version = -1;
        try {
            String temp = fileName.substring(fileName.indexOf("-")+1, fileName.length());
            temp = temp.substring(1, temp.indexOf("-"));
            if (temp.length() == 7) {
                version = Commons.parseLong(temp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Requires a notification setting, a URL that getApkName accepts, and an installed version no
     * newer than getVersionTooOld.
     */
    private boolean goodForNotification() {
        boolean result = true;
        if (mSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): mSetting is null");
            result = false;
        } else if (getApkName(mSetting.getApkUrl()) == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): Failed to get APK URL");
            result = false;
        } else if (!ifCurrApkVerIsLow(mSetting.getVersionTooOld())) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): Already latest version");
            result = false;
        }
        return result;
    }

    /**
     * Requires a popup setting, an accepted URL, and an installed version code inside the
     * inclusive range from getForceDialogVersionLow to getForceDialogVersionHigh; for a range of
     * 100 to 120, 100 and 120 both qualify while 121 does not.
     */
    private boolean goodForPopup() {
        boolean result = true;
        if (mPopupSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): mPopupSetting is null");
            result = false;
        } else if (getApkName(mPopupSetting.getApkUrl()) == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): Failed to get APK URL");
            result = false;
        } else {
            long currVersion = PackageHelper.getVersionCode(mContext.getPackageName());
            if (currVersion < mPopupSetting.getForceDialogVersionLow() ||
                    currVersion > mPopupSetting.getForceDialogVersionHigh()) {
                LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): Not in upgrade range");
                result = false;
            }
        }
        return result;
    }
}
