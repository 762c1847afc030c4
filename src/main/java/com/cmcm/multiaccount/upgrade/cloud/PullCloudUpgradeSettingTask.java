/*
 * Keeps a local copy of the cloud upgrade setting JSON in the app's files directory and fetches it
 * only when needed. pull() first runs isVersionChanged(). That method re-downloads the version
 * JSON when its HTTP Last-Modified time or Content-Length differs from the pair stored in
 * CommonPreferencesManager, then asks VersionJsonParser whether the setting version changed. Only
 * on a true answer does pull() fetch the upgrade setting JSON, using the same time-and-length test
 * against the pair kept in UpgradePreference. Network and I/O errors are printed and swallowed
 * rather than thrown to the caller.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudUpgradeSettingTask {

    private static final String TAG = "PullCloudUpgradeSettingTask";
    /**
     * Each name is reused on every run, so a new download overwrites the previous copy in
     * getFilesDir().
     */
    private static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_setting_version.json";
    private static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";

    private Context mContext;
    /**
     * Both URLs are read once when the task is built, so an existing instance does not see later
     * changes in CloudSettingConfigManager.
     */
    private String versionUrl = null;
    private String upgradeUrl = null;

    public PullCloudUpgradeSettingTask(Context context) {
        mContext = context;
        versionUrl = CloudSettingConfigManager.getInstance().getCloudSettingVersionUrl();
        upgradeUrl = CloudSettingConfigManager.getInstance().getCloudUpgradeSettingUrl();
    }

    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud upgrade setting task.");
        try {
            if (isVersionChanged()) {
                // do pull setting job
                if (upgradeUrl == null || TextUtils.isEmpty(upgradeUrl)) {
                    LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                    return;
                }
                URL url = new URL(upgradeUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                // Connect and read each wait up to 30 000 ms; a timeout surfaces as an IOException
                // that is caught at the bottom of pull().
                con.setConnectTimeout(30 * 1000);
                con.setReadTimeout(30 * 1000);
                // Any status other than 200 leaves the local file and the stored pair untouched
                // and ends the run without a log line.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    long lastServerModifyTime = UpgradePreference.getInstance().getLastServerModifyTime();
                    long lastServerContentLength = UpgradePreference.getInstance().getLastServerContentLength();
                    long serverLastModifyTime = con.getLastModified();
                    // getContentLength() returns -1 when the length is unknown, so a missing
                    // header is stored and compared as -1.
                    long serverContentLength = con.getContentLength();

                    // no Last-Modified header: fall back to the current time
                    if (serverLastModifyTime == 0) {
                        serverLastModifyTime = System.currentTimeMillis();
                    }

                    // Either value differing triggers a download. Because of the current-time
                    // fallback above, a server without Last-Modified yields a new time on each
                    // run, so the file is downloaded every time the version check passes.
                    if (serverContentLength != lastServerContentLength ||
                            serverLastModifyTime != lastServerModifyTime) {
                        InputStream is = con.getInputStream();
                        // The stored time and length are updated only when saveFileFromInput
                        // returns true, so a failed write is retried on the next run.
                        if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME,
                                is, serverContentLength)) {
                            UpgradePreference.getInstance().setLastServerModifyTime(serverLastModifyTime);
                            UpgradePreference.getInstance().setLastServerContentLength(serverContentLength);
                        }
                    }

                    LogUtils.LOGD(TAG, "pull the cloud upgrade setting task done.");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * createNewFile() does nothing when the file already exists, and its IOException is only
     * printed; the File is returned either way, and FileOutputStream truncates any old content.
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
     * Copies the stream to dir/fileName in 1024-byte chunks. It returns true only when the whole
     * stream was written and flushed, and false for any exception. inputFileLen only drives the
     * progress log, and the input stream is not closed here.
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

                // Progress is logged only at multiples of 5 that exceed the last logged value:
                // with inputFileLen 4096 and 1024-byte chunks this gives 25, 50, 75 and 100. A
                // length of -1 makes every value negative, so nothing is logged. A length of 0
                // with a non-empty body throws ArithmeticException, which the generic catch turns
                // into false.
                int currProgress = (int) (flen * 100 / inputFileLen);
                if ((currProgress % 5 == 0) && (currProgress > progress)) {
                    progress = currProgress;
                    LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => " + progress + "%");
                }
            }
            LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => 100%");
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
                // out is still null if opening the file failed; the resulting NullPointerException
                // is caught here, so the method still returns false.
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns true only when the version request answers 200 and VersionJsonParser reports a
     * change. An empty URL, another status or an I/O error gives false.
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
                long lastCheckVersionModifyTime = CommonPreferencesManager.getInstance().getLastCheckVersionModifyTime();
                long lastCheckVersionFileLength = CommonPreferencesManager.getInstance().getLastCheckVersionFileLength();
                long versionFileLastModifyTime = con.getLastModified();
                long versionFileLen = con.getContentLength();

                // no Last-Modified header: fall back to the current time
                if (versionFileLastModifyTime == 0) {
                    versionFileLastModifyTime = System.currentTimeMillis();
                }

                // The stored time and length change only after a successful save. A failed save is
                // not reported here, and the parser check below still runs.
                if (versionFileLen != lastCheckVersionFileLength ||
                        versionFileLastModifyTime != lastCheckVersionModifyTime) {

                    InputStream is = con.getInputStream();
                    if (saveFileFromInput(mContext.getFilesDir().getAbsolutePath(), CLOUD_SETTING_VERSION_SAVE_FILE_NAME,
                            is, versionFileLen)) {
                        CommonPreferencesManager.getInstance().setLastCheckVersionModifyTime(versionFileLastModifyTime);
                        CommonPreferencesManager.getInstance().setLastCheckVersionFileLength(versionFileLen);
                    }
                }

                LogUtils.LOGD(TAG, "pull the cloud setting version task done.");

                // check if setting version changed
                if (VersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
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
