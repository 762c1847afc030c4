/*
 * Client-side proxy for the bound DownloadService: initInstance creates the singleton and binds
 * once, and the static methods forward task operations to the IDownloadService binder. Mutating
 * calls (add, pause, continue, delete, listener changes) are wrapped in Runnables that run at once
 * when the binder is set. When it is not set, they are queued in mRunnableList and run in FIFO
 * order by onServiceConnected. Query calls never queue; when unbound they return null or an empty
 * collection. Every static method dereferences sInstance, so initInstance must be called before
 * any of them.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.support.NetUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Downloadproxy {
    private static final String TAG = "Downloadproxy";

    /**
     * Set only by initInstance; the static methods read its mBinder and mContext.
     */
    private static Downloadproxy sInstance;

    private Context mContext;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each forwarding path
     * checks it to choose between calling now and queueing.
     */
    private IDownloadService mBinder;

    /**
     * FIFO of calls made while unbound: filled by addConnectedCallback under the instance lock and
     * drained by onServiceConnected.
     */
    private Queue<Runnable> mRunnableList = new LinkedList<Runnable>();

    public Downloadproxy(Context context) {
        mContext = context;
    }

    /**
     * Only the first call creates and binds; later calls return the same instance and ignore their
     * context argument.
     */
    public static synchronized Downloadproxy initInstance(Context context) {
        if(sInstance == null) {
            sInstance = new Downloadproxy(context);
            sInstance.doBindService();
        }
        return sInstance;
    }

    private synchronized void doBindService (){
        try{
            // BIND_AUTO_CREATE creates the service if needed; any exception is printed and
            // swallowed, so a failed bind leaves mBinder null and queued work waiting.
            mContext.bindService(new Intent(mContext, DownloadService.class),mConnection, android.content.Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void doUnbindService(){
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is stored before draining because each queued Runnable reads
            // sInstance.mBinder.
            mBinder = IDownloadService.Stub.asInterface(service);
            // Drains until the queue is empty, so order is kept: addTask then pauseTaskById while
            // unbound reaches the service as add, then pause.
            Runnable runnable = mRunnableList.poll();
            while (runnable != null) {
                runnable.run();
                Thread.yield();
                runnable = mRunnableList.poll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.LOGD(TAG, "onServiceDisconnected");
            // Clearing the binder makes later calls queue; the rebind's onServiceConnected then
            // flushes them.
            mBinder = null;
            doBindService();
        }
    };

    public synchronized void addTask(final DownloadBean bean) {
        // With no network the call returns silently: the bean is neither queued nor given a path
        // or id.
        if (!NetUtils2.isNetworkConnected(sInstance.mContext)) {
            return;
        }
        // Default path is DOWNLOADPATH + name + current millis + ".apk"; with name "foo" at millis
        // 123 the file is ".../download/appfoo123.apk", as DOWNLOADPATH has no trailing slash.
        if(bean.mPath == null) {
            bean.mPath =  //给apk的文件名加上时间戳
                    DOWNLOADPATH + bean.mName + System.currentTimeMillis()+ ".apk";
        }
        // An id of 0 counts as unset and becomes the current millis; this id also keys the
        // listeners registered below.
        if(bean.mTaskId == 0) {
            bean.mTaskId = System.currentTimeMillis();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.addTask");
                    // Order matters: the bean is registered first, then each callback is attached
                    // under its id, and only then is addDownloadBeanImpl called with that id.
                    sInstance.mBinder.addDownloadBean(bean);
                    int size = bean.mCallback.size();
                    for (int i = 0; i < size; i++) {
                        LogUtils.LOGD(Downloadproxy.TAG, "callback: " + bean.mCallback.get(i));
                        // Runs inside a Runnable that was chosen because mBinder was set, so these
                        // listener calls normally forward at once instead of queueing behind it.
                        addDownloadTaskListener(bean.mTaskId, bean.mCallback.get(i));
                    }
                    sInstance.mBinder.addDownloadBeanImpl(bean.mTaskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Queueing also requests a bind so that a missing connection gets made and its
     * onServiceConnected drains the queue.
     */
    private synchronized void addConnectedCallback(final Runnable runnable) {
        mRunnableList.offer(runnable);
        doBindService();
    }

    /**
     * 尝试把taskid的下载任务暂停或继续
     *
     * @param taskId 任务id
     */
    public static void pauseOrRestartTask(final long taskId) {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.pauseOrRestart" + taskId);
                    sInstance.mBinder.pauseOrContinueTask(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        // Same dispatch as addTask: run now if bound, otherwise queue until the next connection.
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 暂停下载
     *
     * @param taskId 下载任务ID
     */
    public static void pauseTaskById(final long taskId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.pauseTask");
                    sInstance.mBinder.pauseTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Forwards deletion of one task; queued like the other mutating calls when unbound.
     */
    public static void deleteTaskById(final long taskId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.deleteTask");
                    sInstance.mBinder.deleteTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Sends the whole id list to the service in a single binder call.
     */
    public static void deleteTaskByList(final ArrayList<Long> removeIdList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.deleteTaskByList");
                    sInstance.mBinder.deleteTaskByList(removeIdList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 继续下载
     *
     * @param taskId 下载任务ID
     */
    public static void continueTaskById(final long taskId) {
        // As in addTask, a call with no network is dropped, not queued.
        if (!NetUtils2.isNetworkConnected(sInstance.mContext)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "proxy.continueTask");
                    sInstance.mBinder.continueTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }

    }

    /**
     * 获取一个下载任务的详细信息
     *
     * @param taskId 下载任务ID
     * @return DownloadBean 下载对象的实例
     */
    public static DownloadBean getTask(long taskId) {
        DownloadBean task = null;
        try {
            // Not queued: returns null when unbound or when the remote call fails.
            if (sInstance.mBinder != null) {
                task = sInstance.mBinder.getUtilsDownloadBean(taskId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * 给下载任务添加监听器
     *
     * @param taskId 下载任务ID
     * @param instance 监听的实例
     * @return 始终返回0
     */
    public static long addDownloadTaskListener(final long taskId, final IDownloadCallback instance) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "callback: " + instance);
                    sInstance.mBinder.addDownloadTaskListener(taskId, instance);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
        // Returns 0 whether the registration ran now or was queued.
        return 0;
    }

    /**
     * 移除一个下载任务的listener
     *
     * @param taskId   下载任务ID
     * @param instance 监听的实例
     */
    public static void removeDownloadTaskListener(final long taskId,
            final IDownloadCallback instance) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(Downloadproxy.TAG, "remove callback: " + instance);
                    sInstance.mBinder.removeDownloadTaskListener(taskId, instance);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 下载任务管理
     * 获取所有未完成的下载的DownloadBean列表
     *
     * @return Map<Long, DownloadBean>列表
     */
    public static Map<Long, DownloadBean> getDownloadConcurrentHashMap() {
        Map<Long, DownloadBean> download = null;
        try {
            if (sInstance.mBinder != null) {
                download = sInstance.mBinder.getDownloadConcurrentHashMap();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // An unbound proxy or a null reply both give a new empty map, so callers cannot tell
        // "unbound" from "no tasks".
        return (download == null) ? new HashMap<Long, DownloadBean>() : download;
    }

    /**
     * 获取已下载完成但没有安装的任务ID列表
     */
    public static List<Long> getCompleteIdsByPkgName(String pkgName) {
        List<Long> list = null;
        try {
            if (sInstance.mBinder != null) {
                list = sInstance.mBinder.getCompleteIdsByPkgName(pkgName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Empty list when unbound or when the service returns null.
        return (list == null) ? new ArrayList<Long>() : list;
    }

    /**
     * 下载任务管理 获取所有已下载完成但没有安装的DownloadBean列表
     *
     * @return List<DownloadBean>列表
     */
    public static List<DownloadBean> getDownloadCompleteList() {
        List<DownloadBean> completeList = null;
        try {
            if (sInstance.mBinder != null) {
                completeList = sInstance.mBinder.getDownloadCompleteList();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return completeList == null ? new ArrayList<DownloadBean>() : completeList;
    }

    /**
     * 下载任务管理
     * 按照时间的先后顺序获取正在下载的DownloadBean列表
     *
     * @return List<DownloadBean>列表
     */
    public static List<DownloadBean> getDownloadingTaskSortByTime() {
        List<DownloadBean> DownloadingList = null;
        try {
            if (sInstance.mBinder != null) {
                DownloadingList = sInstance.mBinder.getDownloadingTaskSortByTime();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return DownloadingList == null ? new ArrayList<DownloadBean>() : DownloadingList;
    }

    /**
     * Same pattern as the other queries: empty list when unbound, on failure, or on a null reply.
     */
    public static List<String> getInstalledTaskList() {
        List<String> InstalledList = null;
        try {
            if (sInstance.mBinder != null) {
                InstalledList = sInstance.mBinder.getInstalledTaskList();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return InstalledList == null ? new ArrayList<String>() : InstalledList;
    }

    /**
     * Not queued: silently does nothing when unbound.
     */
    public static void removeDownloadCompleteItem(long taskId) {
        try {
            if (sInstance.mBinder != null) {
                sInstance.mBinder.removeDownloadCompleteItem(taskId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not queued: the package is not recorded if the binder is unset.
     */
    public static void addInstalledPackage(String packageName) {
        try {
            if (sInstance.mBinder != null) {
                sInstance.mBinder.addInstalledPackage(packageName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Computed once at class load from the external storage root; addTask appends file names
	 * directly after "app".
	 */
	public static final String DOWNLOADPATH = Environment
			.getExternalStorageDirectory() + "/cmTransfer/download/app";
}
