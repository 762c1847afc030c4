/*
 * Downloads a binary diff for an installed app, rebuilds the new apk from the old apk plus that
 * diff, and reports the result per tag. downloadAppPatch queues a DownloadBean carrying the tag,
 * old apk path and expected md5, and registers this object as its callback. The download component
 * then calls onComplete, which checks the inputs, applies the patch, verifies the md5 and notifies
 * the IAppPatchListener. One shared instance owns two working directories created at construction:
 * patch/ for downloaded diffs and merged/ for rebuilt apks. setOnMergedListener must run before
 * downloads finish, because each notification is skipped while no listener is set.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.upgrade.util.XDelta3;
import com.cmcm.support.util.FileMd5;

import java.io.File;
import java.io.IOException;

/**
 * Most download events are only logged here; only onComplete, onResume and onException reach the
 * listener.
 */
public class AppPatchDownloader implements IDownloadCallback {
    private static final String TAG = "AppPatchDownloader";
    /**
     * Single receiver of results; setOnMergedListener replaces it rather than adding a second one.
     */
    private IAppPatchListener mListener;

    private Context mContext;
    private Downloadproxy mDownloadproxy;
    private XDelta3 mXDelta3;

    private File mAppPatchDir; /* save apk patch */
    private File mAppMergedDir; /* save new apk after merged */

    private static AppPatchDownloader sInstance = null;

    public interface IAppPatchListener {
        /**
         * called when download patch success and merged completed.
         *
         * @param tag
         *            : tag for identify current app completed
         * @param apkPath
         *            : original apk path on sd card
         * @param patchPath
         *            : path of the merged new apk on sd card
         */
        void onSuccess(String tag, String apkPath, String patchPath);

        /**
         * called when download or merge fails.
         *
         * @param tag
         *            : tag for identify current app completed
         * @param reason
         *            : error message
         */
        void onFailed(String tag, String reason);

        /**
         * called when we want to retry download file.
         *
         * @param tag
         *            : tag for identify current app completed
         */
        void onRetry(String tag);
    }

    /**
     * Lazily creates the shared instance under the class lock; once it exists, the context passed
     * on later calls is ignored.
     */
    public static synchronized AppPatchDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPatchDownloader(context);
        }

        return sInstance;
    }

    /** Constructor */
    private AppPatchDownloader(Context context) {
        mContext = context;
        mDownloadproxy = Downloadproxy.initInstance(mContext);
        mXDelta3 = new XDelta3();
        // Runs in the constructor, so both directory fields are set before any download can be
        // queued.
        prepareWorkPath();
    }

    public void setOnMergedListener(IAppPatchListener listener) {
        mListener = listener;
    }

    /**
     * Builds the chain one level at a time because mkdir creates only the last path segment. mkdir
     * results are not checked, so the fields are assigned even when a directory could not be
     * created.
     */
    public void prepareWorkPath() {
        File dirFile = Environment.getExternalStorageDirectory();
        // create workDir -- filepath: /sdcard/cmTransfer/
        File workDir = new File(dirFile, "cmTransfer");
        if (!workDir.exists()) {
            workDir.mkdir();
        }

        // create downloadDir -- filepath: /sdcard/cmTransfer/download/
        File downloadDir = new File(workDir, "download");
        if (!downloadDir.exists()) {
            downloadDir.mkdir();
        }

        // create appDir -- filepath: /sdcard/cmTransfer/download/app/
        File appDir = new File(downloadDir, "app");
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        // create appPatchDir -- filepath: /sdcard/cmTransfer/download/app/patch/
        File appPatchDir = new File(appDir, "patch");
        if (!appPatchDir.exists()) {
            appPatchDir.mkdir();
        }
        mAppPatchDir = appPatchDir;

        // create appMergedDir -- filepath: /sdcard/cmTransfer/download/app/merged/
        File appMergedDir = new File(appDir, "merged");
        if (!appMergedDir.exists()) {
            appMergedDir.mkdir();
        }
        mAppMergedDir = appMergedDir;
    }

    /**
     * No binder is returned; this callback is registered as a plain object through
     * DownloadBean.addCallback in downloadAppPatch.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onStart(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onStart");
    }

    @Override
    public void onRestoreDownload(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onRestoreDownload, startPos=" + downloadbean.mStartPos
                + ", downloadSize=" + downloadbean.mDownloadSize);
    }

    @Override
    public void onWait(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onWait");
    }

    @Override
    public void onUpdate(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onUpdate");
    }

    /**
     * Runs the merge for a finished download. A cached result is reused first, then the inputs and
     * free space are checked, then the patch is applied, and the output is accepted only if its
     * md5 matches. Each failure reports onFailed and returns. Whatever the outcome, the finally
     * block deletes the downloaded diff, even on the cached-success path.
     */
    @Override
    public void onComplete(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onComplete");

        // get patch param
        String tag = downloadbean.getTagString();
        String md5 = downloadbean.getMD5();
        String oldApkFilePath = downloadbean.getOldApkFilePath();
        String patchFilePath = downloadbean.getPath();

        int ret;
        try {
            // The output name comes from the tag, e.g. tag "abc" gives merged/abc.apk, so a later
            // completion with the same tag finds this file.
            File newApkFile = new File(mAppMergedDir, tag + ".apk");

            // A leftover apk with the expected md5 is reported at once without patching; a
            // mismatching one is deleted so the patch writes a fresh file.
            if (newApkFile.exists()) {
                //校验文件是否是之前已经生成的安装包
                if (checkMD5(md5, newApkFile)) {
                    LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] already exists newApkFile=" + newApkFile);
                    if (mListener != null) {
                        mListener.onSuccess(tag, oldApkFilePath, newApkFile.getAbsolutePath());
                    }
                    return;
                } else {
                    newApkFile.delete();
                }
            }
            
            File oldApkFile = new File(oldApkFilePath);
            if (!oldApkFile.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists oldApkFile=" + oldApkFilePath);
                if (mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists oldApkFile="
                            + oldApkFilePath);
                }
                return;
            }

            File patchFile = new File(patchFilePath);
            if (!patchFile.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists patchFile=" + patchFilePath);
                if (mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists patchFile=" + patchFilePath);
                }
                return;
            }

            // check Sdcard space
            String sdcardPath = Environment.getExternalStorageDirectory().getPath();
            // Free space must be strictly greater than the old apk plus the diff. With a 30 MB apk
            // and a 5 MB diff, exactly 35 MB free fails and anything above passes.
            if (SPhoneHelper.getSdcardFreeSize(sdcardPath) <= (oldApkFile.length() + patchFile.length())) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not enough Sdcard space");
                if (mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not enough Sdcard space");
                }
                return;
            }

            /*
             * XDelta3.ApplyPatch calls are serialized across all instances.
             */
            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] before XDelta3.ApplyPatch, tag=" + tag
                    + ", patchFilePath=" + patchFilePath);
            synchronized (AppPatchDownloader.class) {
                ret = mXDelta3.ApplyPatch(oldApkFilePath, patchFilePath, newApkFile.getAbsolutePath());
            }
            // A nonzero return code means failure. Any partial output is left in merged/ and is
            // md5-checked and deleted on the next completion for this tag.
            if (ret != 0) {
                LogUtils.LOGE(TAG, "mXDelta3.ApplyPatch failed!, ret=" + ret);
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] XDelta3.ApplyPatch error, ret=" + ret);
                if (mListener != null) {
                    mListener.onFailed(tag, "mXDelta3.ApplyPatch error, ret=" + ret);
                }
                return;
            }

            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] XDelta3.ApplyPatch success");

            // A zero return code alone is not accepted; the output file must also exist.
            if (!newApkFile.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists target ap=" + newApkFile.getPath());
                if (mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists target ap="
                            + newApkFile.getPath());
                }
                return;
            }

            // An empty expected md5 also fails here, because checkMD5 rejects it, so every merge
            // needs a non-empty md5. The mismatching output is deleted, and the diff's own md5 is
            // logged.
            if (!checkMD5(md5, newApkFile)) {
                LogUtils.LOGE(TAG, "[onComplete] checkMD5 failed!, tag=" + tag + ", oldApk=" + oldApkFilePath);
                LogUtils.LOGD(TAG, "[onComplete] patchFile md5=" + fileMd5(patchFile));
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] tag=" + tag + ", oldApk=" + oldApkFilePath);
                newApkFile.delete();
                if (mListener != null) {
                    mListener.onFailed(tag, "checkMD5 failed!");
                }
                return;
            }

            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] notify onSuccess");
            if (mListener != null) {
                mListener.onSuccess(tag, oldApkFilePath, newApkFile.getAbsolutePath());
            }

        } finally {
            //用完就删除
            File patchFile = new File(patchFilePath);
            // Runs after every return above, so any retry needs the diff to be downloaded again.
            if (patchFile.exists()) {
                patchFile.delete();
            }
        }
    }

    @Override
    public void onFail(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onFail");
    }

    /**
     * Turns the resume event into the listener's onRetry for the bean's tag.
     */
    @Override
    public void onResume(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onReset");
        if (mListener != null) {
            mListener.onRetry(downloadbean.getTagString());
        }
    }

    @Override
    public void onStop(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onStop");
    }

    @Override
    public void onCancel(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onCancel");
    }

    @Override
    public void onDestroy(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onDestroy");
    }

    @Override
    public void onConnectionSuccess(DownloadBean downloadbean) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onConnectionSuccess");
    }

    @Override
    public void onException(DownloadBean downloadbean, int errorCode, ErrorDispatchResult result)
            throws RemoteException {
        // Any download exception becomes onFailed with a fixed reason, and the error code reaches
        // only the log. A null bean is logged with an empty url and is not reported.
        LogUtils.LOGD(
                TAG,
                "[AppPatchDownloader.onException], url="
                        + ((downloadbean != null) ? downloadbean.mUrl : "") + ", error="
                        + errorCode);
        if (mListener != null && downloadbean != null) {
            mListener.onFailed(downloadbean.getTagString(), "onException");
        }
    }

    @Override
    public long getId() throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.getId");
        return 0;
    }

    /**
     * get the full path for saving apk patch.
     *
     * @param tag
     *            : tag for identify current app completed
     * @return full path that apk patch to be saved.
     */
    private String getPatchSavePath(String tag) {
        // Example: tag "abc" maps to patch/abc.diff. This is the bean's path that onComplete
        // deletes after merging.
        File patchFile = new File(mAppPatchDir, tag + ".diff");
        return patchFile.getAbsolutePath();
    }

    /**
     * start download patch with DownloadInfo.
     *
     * @param tag
     *            : tag for identify current app completed
     * @param patchUrl
     *            : url of the apk patch
     * @param apkPath
     *            : original apk path on sd card
     * @param md5
     *            : expected md5 of the merged apk
     */
    public void downloadAppPatch(String tag, String patchUrl, String apkPath, String md5) {
        String patchPath = getPatchSavePath(tag);

        // delete last unmerged patch
        File file = new File(patchPath);
        // Removes an earlier unmerged diff for the same tag so nothing stale sits at that path
        // when the new download starts.
        if (file.exists()) {
            file.delete();
        }

        DownloadBean downloadInfo = new DownloadBean(patchUrl, patchPath);
        downloadInfo.setOldApkFilePath(apkPath);
        downloadInfo.setTagString(tag);
        downloadInfo.setMD5(md5);
        // Makes the download component deliver onComplete and the other events for this bean to
        // this object.
        downloadInfo.addCallback(this);
        mDownloadproxy.addTask(downloadInfo);
    }

    /**
     * Shared with onComplete. It returns false for an empty md5, a null file or an unreadable
     * file; otherwise it compares case-insensitively, so an upper-case hex digest matches its
     * lower-case form.
     */
    static boolean checkMD5(String md5, File updateFile) {
        // 判断MD5为空或文件为空
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            LogUtils.LOGE(TAG, "MD5 string empty or updateFile null");
            return false;
        }

        String calculatedDigest = fileMd5(updateFile);
        if (calculatedDigest == null) {
            LogUtils.LOGE(TAG, "calculatedDigest null");
            return false;
        }

        LogUtils.LOGV(TAG, "Calculated digest: " + calculatedDigest);
        LogUtils.LOGV(TAG, "Provided digest: " + md5);

        return calculatedDigest.equalsIgnoreCase(md5);
    }

    /**
     * The file's MD5, or null when it can't be read.
     */
    private static String fileMd5(File file) {
        try {
            // checkMD5 treats the null returned on IOException as a mismatch.
            return FileMd5.getMd5(file);
        } catch (IOException e) {
            return null;
        }
    }
}
