package com.cmcm.multiaccount.upgrade.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of DownloadService, which Downloadproxy binds.
 */
public interface IDownloadService extends IInterface {

    boolean addDownloadBean(DownloadBean bean) throws RemoteException;

    void addDownloadBeanImpl(long id) throws RemoteException;

    boolean pauseTaskById(long id) throws RemoteException;

    boolean continueTaskById(long id) throws RemoteException;

    boolean pauseOrContinueTask(long id) throws RemoteException;

    boolean deleteTaskById(long id) throws RemoteException;

    boolean deleteTaskByList(List ids) throws RemoteException;

    long addDownloadTaskListener(long id, IDownloadCallback callback) throws RemoteException;

    void removeDownloadTaskListener(long id, IDownloadCallback callback) throws RemoteException;

    DownloadBean getUtilsDownloadBean(long id) throws RemoteException;

    Map getDownloadConcurrentHashMap() throws RemoteException;

    List getCompleteIdsByPkgName(String pkgName) throws RemoteException;

    List getDownloadCompleteList() throws RemoteException;

    List getDownloadingTaskSortByTime() throws RemoteException;

    List getInstalledTaskList() throws RemoteException;

    void removeDownloadCompleteItem(long id) throws RemoteException;

    void addInstalledPackage(String pkgName) throws RemoteException;

    /**
     * The service's side. DownloadService runs in the app's own process (the manifest gives it no
     * process of its own) and its listeners are local objects, so the binder is always local and
     * the calls need no parcels.
     */
    public static abstract class Stub extends Binder implements IDownloadService {
        /**
         * attachInterface and queryLocalInterface must use this same name, or asInterface returns
         * null.
         */
        private static final String DESCRIPTOR = "com.cmcm.multiaccount.upgrade.download.IDownloadService";

        public Stub() {
            // Attaching lets queryLocalInterface in this process return this object itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object behind the binder that DownloadService.onBind returned; null for a
         * null binder.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process has no local interface, so this gives null rather than
            // a proxy. Callers must check for null.
            return iin instanceof IDownloadService ? (IDownloadService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
