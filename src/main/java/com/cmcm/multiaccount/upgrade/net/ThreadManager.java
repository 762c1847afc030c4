/*
 * Lazily created singleton that owns two ThreadPoolExecutors sharing one thread factory: a
 * business pool with a four-slot queue and a picture pool with an unbounded queue. MoreAsyncTask
 * submits through executeBL or executePicture, and each rebuilds its pool over the same queue
 * after close() has shut it down.
 */
package com.cmcm.multiaccount.upgrade.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程管理
 * 线程池 定制化 不要直接使用Executores
 */
public class ThreadManager {
    /**
     * Each pool keeps 4 core threads, may grow to 64, and lets threads above the core count idle
     * for 1 second before they end.
     */
    private static final int CORE_POOL_SIZE = 4;
    private static final int MAXIMUM_POOL_SIZE = 64;
    private static final int KEEP_ALIVE = 1;
    // 单例模式
    private static ThreadManager instance = null;
    /**
     * One counter serves both pools, so thread numbers start at 1 and keep rising across both.
     */
    private ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "MoreAsyncTask #" + mCount.getAndIncrement());
        }
    };
    private BlockingQueue<Runnable> sBlPoolWorkQueue = null;
    public ThreadPoolExecutor BL_THREAD_POOL_EXECUTOR = null;
    private BlockingQueue<Runnable> sPicturePoolWorkQueue = null;
    public ThreadPoolExecutor PICTURE_THREAD_POOL_EXECUTOR = null;

    /**
     * 创建业务线程池和Picture线程池
     */
    public ThreadManager() {
        // 业务线程池
        sBlPoolWorkQueue = new LinkedBlockingQueue<Runnable>(4);  //能缓存多少
        // Once the 4 core threads are busy, the next 4 tasks wait in the queue, then extra threads
        // start up to 64. Beyond 72 outstanding tasks, execute throws RejectedExecutionException
        // under the default abort policy.
        BL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sBlPoolWorkQueue, sThreadFactory);

        // Picture线程池，使用无界队列
        sPicturePoolWorkQueue = new LinkedBlockingQueue<Runnable>();
        // An unbounded queue always accepts tasks, so this pool never grows past its 4 core
        // threads and the maximum of 64 has no effect.
        PICTURE_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPicturePoolWorkQueue, sThreadFactory);
    }

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * execute业务线程池
     *
     * @param paramRunnable runnable
     */
    public synchronized void executeBL(Runnable paramRunnable) {
        // After close() the field is null, so the next submit builds a new executor on the
        // existing queue.
        if (BL_THREAD_POOL_EXECUTOR == null || BL_THREAD_POOL_EXECUTOR.isShutdown()) {
            BL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sBlPoolWorkQueue, sThreadFactory);
        }
        BL_THREAD_POOL_EXECUTOR.execute(paramRunnable);
    }

    /**
     * execute picture线程池
     *
     * @param paramRunnable runnable
     */
    public synchronized void executePicture(Runnable paramRunnable) {
        if (PICTURE_THREAD_POOL_EXECUTOR == null || PICTURE_THREAD_POOL_EXECUTOR.isShutdown()) {
            PICTURE_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPicturePoolWorkQueue, sThreadFactory);
        }
        PICTURE_THREAD_POOL_EXECUTOR.execute(paramRunnable);
    }

    /**
     * shutdownNow interrupts running workers and drains queued tasks, and the clear then empties
     * the queue before any rebuild reuses it.
     */
    private void closeBL() {
        if (BL_THREAD_POOL_EXECUTOR != null) {
            BL_THREAD_POOL_EXECUTOR.shutdownNow();
            BL_THREAD_POOL_EXECUTOR = null;
        }
        if (sBlPoolWorkQueue != null) {
            sBlPoolWorkQueue.clear();
        }
    }

    private void closePicture() {
        if (PICTURE_THREAD_POOL_EXECUTOR != null) {
            PICTURE_THREAD_POOL_EXECUTOR.shutdownNow();
            PICTURE_THREAD_POOL_EXECUTOR = null;
        }
        if (sPicturePoolWorkQueue != null) {
            sPicturePoolWorkQueue.clear();
        }
    }

    /**
     *关闭线程池
     */
    public void close() {
        closeBL();
        closePicture();
    }
}
