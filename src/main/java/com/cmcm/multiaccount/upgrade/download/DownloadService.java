/*
 * An Android bound service that exposes a download queue to clients through a Binder stub and
 * restarts queued work when Wi-Fi connects. onCreate builds the DownloadQuene and registers a
 * connectivity receiver, and onBind hands every client the same stub. Most stub methods look a
 * task up in a fixed order: active tasks first, then exception tasks, then the download manager's
 * stored beans. Adding a bean queues a new task, records it in the manager and saves all task
 * info; deleting removes it from both and notifies the bean's callbacks. The stub and the receiver
 * both read mTasks, so they rely on onCreate having run first.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

    private final static String TAG = "DownloadService";

    public static final String DOWNLOAD_TASK_KEY = "download_task_key";

    public static final int DOWNLOAD_HANDLE_STOP_START = 1;

    public static final String DOWNLOAD_HANDLE_KEY = "download_handle_key";

    /**
     * Set only in onCreate; the stub and WifiMonitor use it without null checks.
     */
    private DownloadQuene mTasks = null;

    private WifiMonitor mWifiMonitor;

    IDownloadService.Stub mStub = new IDownloadService.Stub() {

        @Override
        public boolean addDownloadBean(DownloadBean bean) throws RemoteException {
            // Wraps the bean in a task, queues it, registers the bean with the manager, then
            // persists all task info so the new entry is stored as well.
            DownloadTask task = new DownloadTask(bean, getApplicationContext());
            mTasks.offer(task);
            mTasks.getDownloadManager().addDownloadTask(task.mBean);
            mTasks.getDownloadManager().saveAllTaskInfo();
            return true;
        }

        @Override
        public void addDownloadBeanImpl(long Id) throws RemoteException {
            // continueTaskById and pauseOrContinueTask call this right after addDownloadBean for
            // the same id.
            mTasks.offerImpl(Id);
        }

        @Override
        public boolean pauseTaskById(long Id) throws RemoteException {
            DownloadTask task = mTasks.getTask(Id);
            // Only active tasks are searched here, not exception tasks, so a task that has failed
            // yields false.
            return task == null ? false : task.pause();
        }

        @Override
        public boolean continueTaskById(long Id) throws RemoteException {
            DownloadTask task = mTasks.getTask(Id);

            // Falls back to the exception tasks, so a task that failed can still be resumed by id.
            if (task == null) {
                task = mTasks.getExceptionTask(Id);
            }

            // When neither list holds the task but the manager still has a stored bean, the task
            // is rebuilt through addDownloadBean and then addDownloadBeanImpl; an unknown id does
            // nothing, yet the method still returns true.
            if (task == null) {
                DownloadBean bean = mTasks.getDownloadManager().getDownloadTaskById(Id);
                if (bean != null) {
                    addDownloadBean(bean);
                    addDownloadBeanImpl(Id);
                }
            } else {
                // Zeroing the retry count and copying it into the bean's mReDownloadTimes gives a
                // manually resumed task a fresh retry budget.
                task.mRetryCount = 0;
                task.mBean.mReDownloadTimes = task.mRetryCount;
                task.resume("[DownloadService.continueTaskById]");
            }

            return true;
        }

        @Override
        public boolean pauseOrContinueTask(long Id) throws RemoteException {
            DownloadTask task = mTasks.getTask(Id);

            if (task == null) {
                task = mTasks.getExceptionTask(Id);
            }

            if (task == null) {
                DownloadBean bean = mTasks.getDownloadManager().getDownloadTaskById(Id);
                if (bean != null) {
                    addDownloadBean(bean);
                    addDownloadBeanImpl(Id);
                }
            } else {
                // States 3 and 1 lead to a pause, and every other state leads to a resume with the
                // retry count reset. For example, a task in state 3 is paused, while one in state
                // 6 is resumed.
                if (task.mBean.getDlState() == 3
                        || task.mBean.getDlState() == 1) {
                    task.pause();
                } else {
                    task.mRetryCount = 0;
                    task.mBean.mReDownloadTimes = task.mRetryCount;
                    task.resume("[DownloadService.pauseOrContinueTask]");
                }
            }

            return true;
        }

        @Override
        public boolean deleteTaskById(long Id) throws RemoteException {
            boolean result = false;
            LogUtils.LOGD(TAG, "UtilsDownloadService.deleteTaskById");

            DownloadBean bean = null;
            // getUtilsDownloadBean searches all three sources, so a task that exists only as a
            // stored record can still be deleted.
            bean = getUtilsDownloadBean(Id);
            if (bean != null) {
                mTasks.remove(Id);
                mTasks.getDownloadManager().removeDownloadTaskById(Id);

                // With no callback list, the removal still counts as success, but the state is not
                // set to 6 and no broadcast is sent.
                if (bean.mCallback == null) {
                    result = true;
                    LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
                } else {
                    // The state is set to 6 before the callbacks run, so each one sees it in the
                    // bean it receives.
                    bean.setDlState(6);
                    int iCallbackSize = bean.mCallback.size();
                    for (int i = 0; i < iCallbackSize; ++i) {
                        try {
                            bean.mCallback.get(i).onCancel(bean);
                            bean.mCallback.get(i).onDestroy(bean);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    mTasks.sendBroadcast(bean);
                    // The callbacks are cleared only after the broadcast, and each has received
                    // onCancel and onDestroy once.
                    bean.mCallback.clear();
                    result = true;
                }
            }
            // This is false only when no source knows the id.
            return result;
        }

        @Override
        public void removeDownloadTaskListener(long id, IDownloadCallback callback)
                throws RemoteException {

            DownloadTask task = mTasks.getTask(id);

            if (task == null) {
                task = mTasks.getExceptionTask(id);
            }
            if (task != null) {
                task.mBean.removeCallback(callback);
            }
        }

        @Override
        public long addDownloadTaskListener(long id, IDownloadCallback callback)
                throws RemoteException {
            DownloadTask task = mTasks.getTask(id);

            if (task == null) {
                task = mTasks.getExceptionTask(id);
            }
            if (task != null) {
                task.mBean.addCallback(callback);
            }
            // This always returns 0, whether or not a task was found; a callback for an unknown id
            // is simply not stored.
            return 0;
        }

        @Override
        public DownloadBean getUtilsDownloadBean(long id) throws RemoteException {
            DownloadBean bean = null;
            DownloadTask task = mTasks.getTask(id);

            if (task == null) {
                task = mTasks.getExceptionTask(id);
            }
            // A stored bean is returned only when no live task has the id; otherwise the live
            // task's bean wins, and null comes back when none exists.
            if (task == null) {
                bean = mTasks.getDownloadManager().getDownloadTaskById(id);
                if (bean != null) {
                    return bean;
                }
            }

            return task == null ? null : task.mBean;
        }

        @Override
        public Map getDownloadConcurrentHashMap() throws RemoteException {
            return mTasks.getDownloadManager().getDownloadConcurrentHashMap();
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean deleteTaskByList(List ListId) throws RemoteException {
            int iNumber = ListId.size();
            long modelCode = -1;
            for (int i = 0; i < iNumber; ++i) {
                // Each element must be a Long; any other type throws ClassCastException. The
                // result of each delete is ignored, so the method returns true even if some ids
                // were unknown.
                modelCode = (Long) ListId.get(i);
                deleteTaskById(modelCode);
            }

            return true;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public List getCompleteIdsByPkgName(String pkgName) throws RemoteException {
            return mTasks.getDownloadManager().getDownloadCompleteManager()
                    .getCompleteIdsByPkgName(pkgName);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public List getDownloadCompleteList() throws RemoteException {
            return mTasks.getDownloadManager().getDownloadCompleteManager().getDownloadCompleteList();
        }

        @SuppressWarnings("rawtypes")
        @Override
        public List getDownloadingTaskSortByTime() throws RemoteException {
            return mTasks.getDownloadManager().getDownloadTaskSortByTime();
        }

        @SuppressWarnings("rawtypes")
        @Override
        public List getInstalledTaskList() throws RemoteException {
            return mTasks.getDownloadManager().getDownloadCompleteManager().getInstalledTaskList();
        }

        @Override
        public void removeDownloadCompleteItem(long id) throws RemoteException {
            mTasks.getDownloadManager().getDownloadCompleteManager().removeDownloadCompleteTask(id);
        }

        @Override
        public void addInstalledPackage(String pkgName) throws RemoteException {
            mTasks.getDownloadManager().getDownloadCompleteManager().addInstalledTask(pkgName);
        }
    };

    class WifiMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.LOGD(TAG, "WifiMonitor:" + intent);
            // Null arguments are ignored, so the method does nothing rather than fail.
            if (intent == null || context == null) {
                return;
            }

            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conMana = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conMana.getActiveNetworkInfo();
                NetworkInfo mWifi = conMana.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Only the Wi-Fi network reaching CONNECTED triggers restartAllTask; mobile
                // connections and disconnects change nothing. Since this broadcast can arrive more
                // than once, restartAllTask may run repeatedly.
                if (mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) {
                    mTasks.restartAllTask();
                }
            }
        }

    }

    @Override
    public void onCreate() {
        LogUtils.LOGD(TAG, "onCreate");
        super.onCreate();

        // The queue is built before the receiver is registered, so a broadcast that arrives right
        // away already finds mTasks set.
        mTasks = new DownloadQuene(getApplicationContext());
        mWifiMonitor = new WifiMonitor();
        // 监控wifi连接状态，以恢复任务的运行
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiMonitor, intentFilter);
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGD(TAG, "onDestroy");
        // This unregisters the receiver that onCreate registered. The task queue itself is not
        // stopped or cleared here.
        unregisterReceiver(mWifiMonitor);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        LogUtils.LOGD(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.LOGD(TAG, "onBind");
        // Every bind returns this one stub instance, so all clients share the same queue.
        return mStub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
