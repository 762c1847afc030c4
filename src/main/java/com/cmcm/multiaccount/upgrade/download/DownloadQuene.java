/*
 * Schedules DownloadTask objects across three lists: waiting, running and failed. It acts as each
 * task's listener, turning task events into bean state changes, callback calls and local
 * broadcasts. offer queues a task. startNextTask moves the head of the wait list into the running
 * list and starts it; offerImpl and restartAllTask call it only while fewer than 16 tasks run, and
 * onFinished and final failures in onError call it without that check. mDownloadingSize tracks the
 * total size of downloads that passed onCheckSdcard, so free SD space can be checked before each
 * one. A failing task is retried through its resume before it moves to the exception list, from
 * which restartAllTask requeues it.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;

import java.util.ArrayList;

public class DownloadQuene implements
        DownloadTask.DownloadTaskListener {
    
    private static final String TAG = "DownloadQuene";
    /**
     * Cap on the running list checked by offerImpl and restartAllTask; startNextTask itself does
     * not check it.
     */
    private static final int MAX_DOWNLOAD_SIZE = 16;
    /**
     * Minimum gap between progress callbacks; it is shared by all tasks through mPrevRefreshTime,
     * not tracked per bean.
     */
    public static final long REFRESH_INTERVAL = 2 * 1000;

    private DownloadManager mDownloadMgr;
    private ArrayList<DownloadTask> mWaitTaskQueue = new ArrayList<DownloadTask>();
    private ArrayList<DownloadTask> mRuningTaskQueue = new ArrayList<DownloadTask>();
    /**
     * Tasks that ran out of retries; restartAllTask and onResume take them back out.
     */
    private ArrayList<DownloadTask> mExceptionQueue = new ArrayList<DownloadTask>();
    private Context mContext;
    /**
     * Sum of mTotleSize for downloads that passed onCheckSdcard, lowered again on finish, error
     * and stop.
     */
    private long mDownloadingSize = 0;
    protected long mPrevRefreshTime;

    /**
     * 20 MiB of headroom required on top of mDownloadingSize.
     */
    private static final long SDCARED_WARNING_SIZE = 20 * 1024 * 1024;
    
    public DownloadQuene(Context context){
        // Building the manager loads the saved task files right away.
        mDownloadMgr = new DownloadManager(context);
        this.mContext=context;
    }
    
    /**
     * Returns false for a null task, for a bean with a null url or path, or for a url and path
     * pair already waiting or running.
     */
    public synchronized boolean offer(DownloadTask task) {
        boolean result = false;
        if(task != null && !isTaskExists(task.mBean)){
            task.mBean.setDlState(1);
            task.setListener(this);
            // Same id but a different url or path: the old task is stopped and dropped from every
            // list, and the new one goes straight into the running list without being started,
            // where offerImpl can start it.
            DownloadTask existDownloadTask = this.getTask(task.mBean.mTaskId);
            if (existDownloadTask != null) {
                existDownloadTask.setListener(this);
                this.remove(existDownloadTask.mBean.mTaskId);
                mRuningTaskQueue.add(task);
                result = true;
            }else {
                result = mWaitTaskQueue.add(task);
            }
        }
        return result;
    }
    
    /**
     * If the id is in the running list, that task is restarted in place after an onWait notice;
     * otherwise, below the cap, the head of the wait list is started, which need not be the task
     * with this id.
     */
    public void offerImpl(long taskId) {
        int size = mRuningTaskQueue.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = mRuningTaskQueue.get(i);
            if (task != null && task.mBean.mTaskId == taskId) {
                onWait(task.mBean);
                task.start("[DownloadQueue.offerImpl]");
                return;
            }
        }
        
        if(mRuningTaskQueue.size() < MAX_DOWNLOAD_SIZE){
           startNextTask();
        }
    }
    
    private synchronized boolean startNextTask(){
        // Returns true when nothing waits, and false only if the head of the list is null.
        if(mWaitTaskQueue.size()<=0){
            return true;
        }
        
        // The wait list is appended to and taken from the front, so the oldest offered task starts
        // first.
        DownloadTask task = mWaitTaskQueue.remove(0);
        if(task!=null){
            task.mBean.setDlState(1);
            onWait(task.mBean);
            mRuningTaskQueue.add(task);
            task.start("[DownloadQueue.startNextTask]");
            return true;
        }
        return false;
    }
    
    /**
     * Looks only in the exception list; getTask covers waiting and running.
     */
    public DownloadTask getExceptionTask(long taskId) {
        int size = mExceptionQueue.size();
        for (int i = 0; i < size; i++) {
            DownloadTask task = mExceptionQueue.get(i);
            if (task != null && task.mBean.mTaskId == taskId) {
                return task;
            }
        }
        return null;
    }

    private synchronized boolean isTaskExists(DownloadBean bean) {
        // A bean lacking a url or path counts as existing, so offer and restartAllTask never queue
        // it.
        if (bean.mUrl != null && bean.mPath != null) {
            int waitSize = mWaitTaskQueue.size();
            for (int i = 0; i < waitSize; i++) {
                DownloadTask task = mWaitTaskQueue.get(i);
                if (task != null && task.mBean != null && bean.mUrl.equals(task.mBean.mUrl) 
                        && bean.mPath.equals(task.mBean.mPath)) {
                    return true;
                }
            }
            
            int runingSize = mRuningTaskQueue.size();
            for (int i = 0; i < runingSize; i++) {
                DownloadTask task = mRuningTaskQueue.get(i);
                if (task != null && task.mBean != null && bean.mUrl.equals(task.mBean.mUrl)
                        && bean.mPath.equals(task.mBean.mPath)) {
                    return true;
                }
            }
        
        }else {
            return true;
        }
        
        return false;
    }
    
    /**
     * Waiting tasks are searched before running ones; the exception list is not searched.
     */
    public DownloadTask getTask(long taskId){
        int waitSize = mWaitTaskQueue.size();
        for(int i = 0; i < waitSize; i++){
            DownloadTask task = mWaitTaskQueue.get(i);
            if(task != null && task.mBean.mTaskId == taskId){
                return task;
            }
        }
        
        int runingSize = mRuningTaskQueue.size();
        for(int i = 0; i < runingSize; i++){
            DownloadTask task = mRuningTaskQueue.get(i);
            if(task != null && task.mBean.mTaskId == taskId){
                return task;
            }
        }
        
        return null;
    }
    
    /**
     * Stops and drops the first task with this id from each of the three lists; always returns
     * true.
     */
    public boolean remove(long taskId){
        int runSize = mRuningTaskQueue.size();
        for(int i=0;i<runSize;i++){
            DownloadTask task = mRuningTaskQueue.get(i);
            if(task != null && task.mBean.mTaskId==taskId){
                task.stopTask();
                mRuningTaskQueue.remove(task);
                // Breaking right after the removal keeps the loop from reading past the shrunk
                // list.
                break;
            }
        }
        
        int waitSize = mWaitTaskQueue.size();
        for(int i=0;i<waitSize;i++){
            DownloadTask task = mWaitTaskQueue.get(i);
            if(task != null && task.mBean.mTaskId==taskId){
                task.stopTask();
                mWaitTaskQueue.remove(task);
                break;
            } 
        }
        
        int exceptionSize = mExceptionQueue.size();
        for (int i = 0; i < exceptionSize; i++) {
            DownloadTask task = mExceptionQueue.get(i);
            if (task != null && task.mBean.mTaskId == taskId) {
                task.stopTask();
                mExceptionQueue.remove(task);
                break;
            }
        }
        return true;
    }

    @Override
    public void onFinished(DownloadBean bean) {
        mDownloadingSize -= bean.mTotleSize;
        bean.setDlState(5);
        // Taking the task out of the lists frees its running slot before startNextTask runs.
        remove(bean.mTaskId);
        // Also rewrites the unfinished-task file, so a finished task is not restored on the next
        // load.
        mDownloadMgr.removeDownloadTaskById(bean.mTaskId);
        startNextTask();
        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onComplete(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGW(TAG, "bean.mCallback:" + bean.mCallback);
        }
        // Callbacks are dropped after the completion notice, so later events for this bean reach
        // none of them.
        if (null != bean.mCallback) {
            bean.mCallback.clear();
        }
        
        // Handed to the complete manager only after the callbacks ran.
        mDownloadMgr.getDownloadCompleteManager().addDownloadCompleteTask(bean);
        sendBroadcast(bean);
    }

    @Override
    public void onError(DownloadBean bean, int errorId) {
        if(bean == null)
            return;
        
        // Size is subtracted on every error, including errors that are then retried.
        mDownloadingSize -= bean.mTotleSize;
        LogUtils.LOGD(TAG, "Quene onError errId:" + errorId);
        DownloadTask task = getTask(bean.mTaskId);
        if (task != null && task.mBean != null)
            task.mBean.setDlState(11);
        if (bean != null)
            bean.setDlState(11);
        // Error 7 gets one extra attempt per task: the flag blocks a second one, the file is
        // deleted, and the retry count restarts from zero.
        if (task != null && errorId == 7
                && !task.mMd5Checked) {
            task.mMd5Checked = true;
            task.mRetryCount = 0;
            task.mBean.mReDownloadTimes = task.mRetryCount;
            task.deleteFile();
            task.resume("[DownloadQueue.onError1]");
            return;
        }
        // Other errors are retried up to MAX_RETRY_COUNT times before the task fails.
        if (task != null && task.mRetryCount < DownloadTask.MAX_RETRY_COUNT) {
            LogUtils.LOGD(TAG, "Quene onError retry");
            task.mRetryCount++;
            bean.mReDownloadTimes = task.mRetryCount;
            task.resume("[DownloadQueue.onError2]");
        } else {
            // A task not found waiting or running skips the retries and lands here directly; a
            // found one moves to the exception list with its count reset.
            if (task != null) {
                task.mRetryCount = 0;
                task.mBean.mReDownloadTimes = task.mRetryCount;
                remove(bean.mTaskId);
                mExceptionQueue.add(task);

            }

            ErrorDispatchResult errorResult = new ErrorDispatchResult();
            bean.setDlState(11);
            if (null != bean.mCallback) {
                final int size = bean.mCallback.size();
                for (int i = 0; i < size; i++) {
                    IDownloadCallback callbackMgr = bean.mCallback.get(i);
                    if (null != callbackMgr) {
                        try {
                            // Each callback gets onException, then onFail; only RemoteException is
                            // caught here, unlike onFinished.
                            callbackMgr.onException(bean, errorId, errorResult);
                            callbackMgr.onFail(bean);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
            }

            sendBroadcast(bean);
            // The failed task has left the running list, so its slot goes to the next waiting
            // task.
            startNextTask();
        }

    }

    @Override
    public void onUpdateProcess(DownloadBean bean) {
        // The size is passed to saveDownloadSize on every tick; only callbacks and broadcasts are
        // throttled.
        bean.saveDownloadSize(bean.mDownloadSize);
        long curTime = System.currentTimeMillis();
        // Example: updates at 10000, 11500 and 12100 ms notify at 10000 and 12100 and skip 11500;
        // with several tasks running, one task's update can suppress another's.
        if (curTime - mPrevRefreshTime >= REFRESH_INTERVAL) {
            mPrevRefreshTime = curTime;
            if (null != bean.mCallback) {
                final int size = bean.mCallback.size();
                for (int i = 0; i < size; i++) {
                    if(null != bean.mCallback.get(i)) {
                        try {
                            bean.mCallback.get(i).onUpdate(bean);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
            }
            sendBroadcast(bean);
        }
    }


    @Override
    public void onStart(DownloadBean bean) {
        bean.setDlState(3);

        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onStart(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        sendBroadcast(bean);
    }
    
    @Override
    public void onRestoreDownload(DownloadBean bean) {
        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onRestoreDownload(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        sendBroadcast(bean);
    }

    @Override
    public void onPause(DownloadBean bean) {

        // Unlike onStop, a pause leaves mDownloadingSize as is; callbacks are still told onStop.
        bean.setDlState(7);

        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onStop(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        sendBroadcast(bean);
    }
    
    @Override
    public void onResume(DownloadBean bean) {
        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onResume(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        // The task is looked up waiting or running first, then in the exception list, and moved to
        // the running list; it is not started here and no broadcast is sent.
        DownloadTask task = getTask(bean.mTaskId);
        if (task == null)
            task = this.getExceptionTask(bean.mTaskId);
        if (task != null) {
            remove(bean.mTaskId);
            mRuningTaskQueue.add(task);
        }
    }

    @Override
    public void onWait(DownloadBean bean) {
        bean.setDlState(1);

        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onWait(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        sendBroadcast(bean);
    }

    @Override
    public void onStop(DownloadBean bean) {
        // Reverses the size added in onCheckSdcard.
        mDownloadingSize -= bean.mTotleSize;
        bean.setDlState(7);

        if (null != bean.mCallback) {
            final int size = bean.mCallback.size();
            for (int i = 0; i < size; i++) {
                if(null != bean.mCallback.get(i)) {
                    try {
                        bean.mCallback.get(i).onStop(bean);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            LogUtils.LOGE(TAG, "bean.mCallback:" + bean.mCallback);
        }
        sendBroadcast(bean);
    }

    @Override
    public boolean onCheckSdcard(DownloadBean bean) {
        boolean isNeedStop = false;
        long downloadSize = 0;
        long availMemory = SPhoneHelper.getSDFreeSize();

        downloadSize = bean.mTotleSize;
        mDownloadingSize += downloadSize;
        // A total pushed below zero by repeated subtractions is clamped to zero.
        if(mDownloadingSize < 0) {
            mDownloadingSize = 0;
        }

        // Registers the bean with the manager so it is saved as unfinished; a known id keeps its
        // existing bean.
        mDownloadMgr.addDownloadTask(bean);

        // keep a safety margin of free space on top of all running downloads
        if(mDownloadingSize + SDCARED_WARNING_SIZE > availMemory) {
            isNeedStop = true;
            // Error 8 runs the usual onError path, retries included; the true result tells the
            // caller onError has already run.
            onError(bean, 8);
        }

        return isNeedStop;
    }

    public DownloadManager getDownloadManager() {
        
        return mDownloadMgr;
    }
    
    /**
     * Walks the exception list backward so removing by index does not skip entries.
     */
    public synchronized void restartAllTask(){
        LogUtils.LOGD(TAG, "UtilsDownloadQuene.restartAllTask");
        for(int i=mExceptionQueue.size()-1;i>=0;i--){
            DownloadTask task = mExceptionQueue.get(i);
            task.mBean.setDlState(1);
            task.setListener(this);
            // Tasks whose url and path already wait or run stay in the exception list.
            if(isTaskExists(task.mBean)){
                continue;
            }else{
                mExceptionQueue.remove(i);
                mWaitTaskQueue.add(task);
                // Each moved task may start one waiting task while the running list is under the
                // cap.
                if(mRuningTaskQueue.size()<MAX_DOWNLOAD_SIZE){
                    startNextTask();
                }
            }
        }
    }
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it; the bean
     * travels as the UPDATE_DOWNLOAD_INFO extra.
     */
    public void sendBroadcast(DownloadBean bean){
        final String ACTION_DOWNLOAD = "com.cmcm.multiaccount.appDownload";
        Intent intent = new Intent(ACTION_DOWNLOAD);
        intent.putExtra("UPDATE_DOWNLOAD_INFO", bean);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    

}
