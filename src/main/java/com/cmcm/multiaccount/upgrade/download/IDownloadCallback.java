package com.cmcm.multiaccount.upgrade.download;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Events of one download task, passed from DownloadQuene and DownloadService to each listener that
 * was added to its DownloadBean.
 */
public interface IDownloadCallback extends IInterface {

    /**
     * As a binder interface, every method declares RemoteException, and callers must handle it
     * even for local listeners.
     */
    void onStart(DownloadBean bean) throws RemoteException;

    void onRestoreDownload(DownloadBean bean) throws RemoteException;

    void onWait(DownloadBean bean) throws RemoteException;

    void onUpdate(DownloadBean bean) throws RemoteException;

    void onComplete(DownloadBean bean) throws RemoteException;

    void onFail(DownloadBean bean) throws RemoteException;

    void onStop(DownloadBean bean) throws RemoteException;

    void onResume(DownloadBean bean) throws RemoteException;

    void onCancel(DownloadBean bean) throws RemoteException;

    void onDestroy(DownloadBean bean) throws RemoteException;

    void onConnectionSuccess(DownloadBean bean) throws RemoteException;

    /**
     * The only event that carries more than the bean: an error code and an ErrorDispatchResult.
     */
    void onException(DownloadBean bean, int errorCode, ErrorDispatchResult result) throws RemoteException;

    /**
     * DownloadBean keeps one listener per id.
     */
    long getId() throws RemoteException;
}
