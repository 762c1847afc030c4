/*
 * Downloads an upgrade APK into one fixed file on external storage and reports the outcome to a
 * single listener. The process-wide instance prepares its folder when first built and registers
 * itself as the callback of each task it hands to Downloadproxy. When the download finishes it
 * checks the file's MD5 and passes the file on, or deletes it and reports an error. A listener
 * must be registered before results arrive, because callbacks with no listener are dropped.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

import java.io.File;

public class UpgradeDownloader implements IDownloadCallback{
    private static final String TAG = "UpgradeDownloader";

    private Context mContext;
    private DownloadBean mDownloadBean;
    private Downloadproxy mDownloadproxy;

    private File mUpgradeDir;

    private DownloadCallBack mCallBack;

    /**
     * Created once by getInstance, so the Context passed on the first call is kept and any later
     * Context argument is ignored.
     */
    private static UpgradeDownloader mInstance;

    public interface DownloadCallBack {
        void OnSDCardException();
        void OnNetWorkException();
        void OnDownloadComplete(File file);
    }

    public static synchronized UpgradeDownloader getInstance(Context context) {
        if (null == mInstance) {
            mInstance = new UpgradeDownloader(context);
        }
        return mInstance;
    }

    private UpgradeDownloader(Context context) {
        mContext = context;
        mDownloadproxy = Downloadproxy.initInstance(mContext);
        prepareWorkPath();
    }

    /**
     * Creates cmTransfer/download/upgrade under external storage one level at a time, because each
     * mkdir only makes a single directory; mkdir results are not checked.
     */
    public void prepareWorkPath() {
        File file = Environment.getExternalStorageDirectory();
        file = new File(file, "cmTransfer");
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, "download");
        if (!file.exists()) {
            file.mkdir();
        }
        file = new File(file, "upgrade");
        if (!file.exists()) {
            file.mkdir();
        }
        mUpgradeDir = file;
    }

    /**
     * Returns the upgrade directory, not the APK inside it; getSavePath gives the file.
     */
    public File getUpgradeApk() {
        return mUpgradeDir;
    }

    /**
     * The file name is fixed, so every download targets the same path and replaces the previous
     * APK.
     */
    public String getSavePath() {
        String filename = "CM Transfer.apk";
        File file = new File(mUpgradeDir, filename);
        return file.getAbsolutePath();
    }

    /**
     * Builds the task with this object as its callback, then deletes any APK already at the save
     * path before queueing, so the MD5 check in onComplete only ever sees freshly downloaded
     * bytes.
     */
    public void downloadUpgradeApp(String url, String md5) {
        LogUtils.LOGD(TAG, "UpgradeDownloader.downloadUpgradeApp");
        mDownloadBean = new DownloadBean(url, getSavePath(), this);
        mDownloadBean.setMD5(md5);

        deleteOldApk();

        mDownloadproxy.addTask(mDownloadBean);
    }

    private void deleteOldApk() {
        File file = new File(mDownloadBean.getPath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Holds one listener; registering again replaces the previous one.
     */
    public void registDownloadCallBack (DownloadCallBack callBack) {
        mCallBack = callBack;
    }

    public void unRegistDownloadCallBack (DownloadCallBack callBack) {
    }

    /**
     * Does nothing until downloadUpgradeApp has created a task, since the task id comes from the
     * last bean.
     */
    public void deleteTaskById() {
        if (null != mDownloadBean) {
            Downloadproxy.deleteTaskById(mDownloadBean.mTaskId);
        }
        return;
    }

    /**
     * Returns no binder, so this callback is only usable in-process.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onStart(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStart");
    }

    @Override
    public void onRestoreDownload(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onRestoreDownload");
    }

    @Override
    public void onWait(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onWait");
    }

    @Override
    public void onUpdate(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onUpdate");
    }

    /**
     * A checksum mismatch deletes the file and is reported through OnSDCardException, the same
     * path as a storage fault, so listeners see no separate checksum error.
     */
    @Override
    public void onComplete(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onComplete");
        File file = new File(downloadBean.getPath());

        if (!AppPatchDownloader.checkMD5(downloadBean.getMD5(), file)) {
            LogUtils.LOGE(TAG, "checkMD5 failed!");
            file.delete();
            if (null != mCallBack) {
                mCallBack.OnSDCardException();
            }

        } else if (null != mCallBack) {
            mCallBack.OnDownloadComplete(file);
        }
    }

    @Override
    public void onFail(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onFail");
    }

    @Override
    public void onStop(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStop");
    }

    @Override
    public void onCancel(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onCancel");
    }

    @Override
    public void onDestroy(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onDestroy");
    }

    @Override
    public void onConnectionSuccess(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onConnectionSuccess");
    }

    /**
     * Classifies the failure by connectivity alone: with Wi-Fi active the network is assumed fine
     * and a storage error is reported; otherwise a network error is reported.
     */
    @Override
    public void onException(DownloadBean downloadBean, int i, ErrorDispatchResult errorDispatchResult) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onException");
        if (NetWorkConnectUtil.isWiFiActive(mContext)) {
            if (null != mCallBack) {
                mCallBack.OnSDCardException();
            }
        } else if (null != mCallBack) {
            mCallBack.OnNetWorkException();
        }
    }

    /**
     * Every task gets the same id, 0.
     */
    @Override
    public long getId() throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.getId");
        return 0;
    }

    @Override
    public void onResume(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onResume");
    }
}
