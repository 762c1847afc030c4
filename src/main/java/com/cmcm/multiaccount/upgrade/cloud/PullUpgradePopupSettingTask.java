/*
 * Fetches the cloud upgrade popup setting JSON along the same path as the upgrade setting task.
 * pull() runs isVersionChanged(), which refreshes the popup version JSON when its Last-Modified
 * time or Content-Length differs from the pair in CommonPreferencesManager, then asks
 * PopupVersionJsonParser whether the setting changed. On a true answer pull() requests the popup
 * upgrade JSON with a random query parameter added. It rewrites the local copy when that file is
 * missing or its time or length changed. Each stored pair is updated only after its file was
 * saved, and network or I/O errors are printed rather than thrown.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.support.util.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullUpgradePopupSettingTask {

    private static final String TAG = "PullUpgradePopupSettingTask";
    private static final String CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_popup_setting_version.json";
    private static final String CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    private Context mContext;
    private String versionUrl = null;
    private String upgradeUrl = null;

    /**
     * Both URLs are captured once here, and pull() later rewrites upgradeUrl in place.
     */
    public PullUpgradePopupSettingTask(Context context) {
        mContext = context;
        versionUrl = CloudSettingConfigManager.getInstance().getCloudPopupSettingVersionUrl();
        upgradeUrl = CloudSettingConfigManager.getInstance().getCloudUpgradePopupSettingUrl();
    }

    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud upgrade popup setting task.");
        try {
            if (isVersionChanged()) {
                // do pull setting job
                if (upgradeUrl == null || TextUtils.isEmpty(upgradeUrl)) {
                    LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                    return;
                }
                String randomParam = HashUtils.getRandomParam();
                // The field itself is overwritten, so a second pull() on the same instance appends
                // another part to the already extended URL: base?a and then base?a?b.
                upgradeUrl = upgradeUrl + "?" + randomParam;

                URL url = new URL(upgradeUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // Connect and read each wait up to 30 000 ms; a timeout becomes an IOException
                // caught at the end of pull().
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                // A non-200 answer leaves the local file and the stored pair unchanged and ends
                // the run.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    long lastCheckPopupUpgradeModifyTime = CommonPreferencesManager.getInstance().getLastCheckPopupUpgradeModifyTime();
                    long lastCheckPopupUpgradeFileLength = CommonPreferencesManager.getInstance().getLastCheckPopupUpgradeFileLength();
                    long popupUpgradeFileLastModifyTime = con.getLastModified();
                    // An unknown length comes back as -1 and is stored and compared like any other
                    // value.
                    long popupUpgradeFileLen = con.getContentLength();

                    // no Last-Modified header: fall back to the current time
                    if (popupUpgradeFileLastModifyTime == 0) {
                        popupUpgradeFileLastModifyTime = System.currentTimeMillis();
                    }

                    // A missing local file forces a download even when the server's time and
                    // length match the stored pair, for example after the file was deleted.
                    if (!isJsonFileExists() || (popupUpgradeFileLen != lastCheckPopupUpgradeFileLength ||
                            popupUpgradeFileLastModifyTime != lastCheckPopupUpgradeModifyTime)) {

                        InputStream is = con.getInputStream();
                        boolean saved = saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME,
                                is, popupUpgradeFileLen);

                        // These are stored only when the save succeeds, so the next run
                        // downloads the file again after a failed save.
                        if (saved) {
                            CommonPreferencesManager.getInstance().setLastCheckPopupUpgradeModifyTime(popupUpgradeFileLastModifyTime);
                            CommonPreferencesManager.getInstance().setLastCheckPopupUpgradeFileLength(popupUpgradeFileLen);
                        }
                    }
                    LogUtils.LOGD(TAG, "pull the cloud upgrade popup setting task done.");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only checks that the file exists, so an empty or partly written file counts as present.
     * After a failed save the stored pair is not updated, so the next run downloads again anyway.
     */
    private boolean isJsonFileExists() {
        File dir = mContext.getFilesDir();
        String jsonPath = dir.getAbsolutePath() + File.separator + CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME;
        File file = new File(jsonPath);

        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * createNewFile() is a no-op on an existing file and its IOException is only printed;
     * FileOutputStream later truncates the file or throws if it cannot be opened.
     */
    private File createFile(String url) {
        File f = new File(url);

        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    private File creatDir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Writes the stream to dir/fileName in 1024-byte chunks and returns true only after the loop
     * ends and the output is flushed. Any exception is printed and gives false. The input stream
     * is left open.
     */
    private boolean saveFileFromInput(String dir, String fileName, InputStream is, long inputFileLen) {

        OutputStream out = null;
        try {
            creatDir(dir);
            out = new FileOutputStream(createFile(dir + File.separator + fileName));

            byte[] buffer = new byte[1024];
            int len = 0;
            int progress = -1;
            long flen = 0;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);

                flen += len;

                // With inputFileLen 2048 and 1024-byte chunks this logs 50 and 100. Unknown length
                // -1 gives negative values, so nothing is logged. A length of 0 with data throws
                // ArithmeticException, which is caught as a failure.
                int currProgress = (int) (flen * 100 / inputFileLen);
                if ((currProgress % 5 == 0) && (currProgress > progress)) {
                    progress = currProgress;
                    LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => " + progress + "%");
                }
            }
            LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => 100%");
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // If the output stream was never opened, out is null; the NullPointerException is
                // caught here, and the method returns false.
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Unlike the upgrade setting task, a failed version save returns false at once. This skips the
     * parser check and leaves the stored pair unchanged, so the next run retries the download.
     */
    private boolean isVersionChanged() {
        if (versionUrl == null || TextUtils.isEmpty(versionUrl)) {
            LogUtils.LOGD(TAG, "version URL is null, exit...");
            return false;
        }

        try {
            URL url = new URL(versionUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long lastCheckPopupVersionModifyTime = CommonPreferencesManager.getInstance().getLastCheckPopupVersionModifyTime();
                long lastCheckPopupVersionFileLength = CommonPreferencesManager.getInstance().getLastCheckPopupVersionFileLength();
                long versionFileLastModifyTime = con.getLastModified();
                long versionFileLen = con.getContentLength();

                // no Last-Modified header: fall back to the current time
                if (versionFileLastModifyTime == 0) {
                    versionFileLastModifyTime = System.currentTimeMillis();
                }

                // Without a Last-Modified header the fallback time differs on each run, so this
                // branch downloads the version file every time.
                if (versionFileLen != lastCheckPopupVersionFileLength ||
                        versionFileLastModifyTime != lastCheckPopupVersionModifyTime) {

                    InputStream is = con.getInputStream();
                    if (!saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME,
                            is, versionFileLen)) {
                        LogUtils.LOGD(TAG, "failed to save version file");
                        return false;
                    }

                    CommonPreferencesManager.getInstance().setLastCheckPopupVersionModifyTime(versionFileLastModifyTime);
                    CommonPreferencesManager.getInstance().setLastCheckPopupVersionFileLength(versionFileLen);
                }

                LogUtils.LOGD(TAG, "pull the cloud popup setting version task done.");

                // check if version changed
                if (PopupVersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                    return true;
                } else {
                    LogUtils.LOGD(TAG, "upgrade setting not changed, exit...");
                    return false;
                }
            } else {
                LogUtils.LOGD(TAG, "failed to pull version file");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
