package com.cmcm.multiaccount.upgrade.net;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 使用自己的线程池管理资源的异步任务
 * 一个MoreAsyncTask仅能执行一次
 * <p/>
 * 内部定义WorkerRunnable(Callable类型)和mFuture对象，
 * WorkerRunnable执行doInBackground后直接在工作线程上调用finish，
 * FutureTask结束时若doInBackground未被执行(例如被取消)则补发结果
 */
public abstract class MoreAsyncTask<Params, Progress, Result> {
    private static final String TAG = "MoreAsyncTask";

    /**
     * 当前Task执行的3个状态
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,

        /**
         * Indicates that the task has finished.
         */
        FINISHED,
    }

    /**
     * 初始状态为等待
     */
    private volatile Status mStatus = Status.PENDING;
    /**
     * 初始Task没有被执行过，即还没有doInBackground的执行
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    /**
     * 工作任务，执行doInBackground
     */
    private final WorkerRunnable<Params, Result> mWorker;
    /**
     * 工作线程的Future任务
     */
    private final FutureTask<Result> mFuture;

    /**
     * 构造函数
     * 让FutureTask调用WorkerRunnable
     */
    public MoreAsyncTask() {
        // Runs on the pool thread, and finish is called there too, so onPostExecute and
        // onCancelled run on the worker thread.
        mWorker = new WorkerRunnable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before doInBackground so that done() will not post a second result once the
                // worker has started.
                mTaskInvoked.set(true);
                Result result = doInBackground(mParams);
                // finish() is called here before the future completes, so onPostExecute runs
                // before get() returns the value.
                return postResult(result);
            }
        };
        mFuture = new FutureTask<Result>(mWorker) {
            @Override
            protected void done() {
                try {
                    // For a normal completion the worker already posted, so postResultIfNotInvoked
                    // does nothing here.
                    Result result = get();
                    postResultIfNotInvoked(result);
                } catch (InterruptedException e) {
                    LogUtils.LOGE(TAG, e.getMessage());
                } catch (ExecutionException e) {
                    // An exception from doInBackground is rethrown on the pool thread after finish
                    // was skipped, so no callback fires and the status stays RUNNING.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // A task that was cancelled before it ran is finished here with a null result,
                    // which leads to onCancelled.
                    postResultIfNotInvoked(null);
                } catch (Throwable t) {
                    throw new RuntimeException("An error occured while executing " + "doInBackground()", t);
                }
            }
        };
    }
    /**
     * 验证结果是否已经post了
     */
    private void postResultIfNotInvoked(Result result) {
        // A false value means call() never ran, which happens only when the task was cancelled
        // before start.
        final boolean wasTaskInvoked = mTaskInvoked.get();
        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    /**
     * 结果出来，直接交给finish处理
     */
    private Result postResult(Result result) {
        finish(result);
        return result;
    }

    /**
     * Returns the current status of this task.
     *
     * @return The current status.
     */
    public final Status getStatus() {
        return mStatus;
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to
     * {@link #execute(int, Object[])} by the caller of this task.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the calling thread before {@link #doInBackground}.
     * onPreExecute可以做一些初始化的工作。
     */
    protected void onPreExecute() {
    }

    /**
     * Runs on the worker thread after {@link #doInBackground}. The specified result
     * is the value returned by {@link #doInBackground}.
     * <p/>
     * This method won't be invoked if the task was cancelled.
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object)
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Runs after {@link #cancel(boolean)} is invoked and the task has finished.
     *
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled(Result result) {
        // The default implementation drops the result and delegates to the no-argument form.
        onCancelled();
    }

    /**
     * <p>
     * Applications should preferably override
     * {@link #onCancelled(Object)}. This method is invoked by the default
     * implementation of {@link #onCancelled(Object)}.
     * </p>
     * <p/>
     * <p>
     * Runs after {@link #cancel(boolean)} is invoked and the task has finished.
     * </p>
     *
     * @see #onCancelled(Object)
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally. If you are calling {@link #cancel(boolean)} on the task, the
     * value returned by this method should be checked periodically from
     * {@link #doInBackground(Object[])} to end the task as soon as possible.
     *
     * @return <tt>true</tt> if task was cancelled before it completed
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return mFuture.isCancelled();
    }

    /**
     * <p>
     * Attempts to cancel execution of this task. This attempt will fail if the
     * task has already completed, already been cancelled, or could not be
     * cancelled for some other reason. If successful, and this task has not
     * started when <tt>cancel</tt> is called, this task should never run. If
     * the task has already started, then the <tt>mayInterruptIfRunning</tt>
     * parameter determines whether the thread executing this task should be
     * interrupted in an attempt to stop the task.
     * </p>
     * <p/>
     * <p>
     * Calling this method will result in {@link #onCancelled(Object)} being
     * invoked instead of {@link #onPostExecute(Object)} when the task finishes.
     * After invoking this method, you should check the value
     * returned by {@link #isCancelled()} periodically from
     * {@link #doInBackground(Object[])} to finish the task as early as
     * possible.
     * </p>
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this task should be
     *                              interrupted; otherwise, in-progress tasks are allowed to complete.
     * @return <tt>false</tt> if the task could not be cancelled, typically
     * because it has already completed normally; <tt>true</tt>
     * otherwise
     * @see #isCancelled()
     * @see #onCancelled(Object)
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture.cancel(mayInterruptIfRunning);
    }

    /**
     * Waits if necessary for the computation to complete, and then retrieves
     * its result.
     *
     * @return The computed result.
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException    If the computation threw an exception.
     * @throws InterruptedException            If the current thread was interrupted while
     *                                         waiting.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return mFuture.get();
    }

    /**
     * Waits if necessary for at most the given time for the computation to
     * complete, and then retrieves its result.
     *
     * @param timeout The maximum time to wait.
     * @param unit    The time unit of the timeout argument.
     * @return The computed result.
     * @throws java.util.concurrent.CancellationException If the computation was cancelled.
     * @throws java.util.concurrent.ExecutionException    If the computation threw an exception.
     * @throws InterruptedException            If the current thread was interrupted while
     *                                         waiting.
     * @throws java.util.concurrent.TimeoutException         If the wait timed out.
     */
    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        return mFuture.get(timeout, unit);
    }


    /**
     * 执行任务，type为0时使用业务线程池，否则使用picture线程池
     */
    public final MoreAsyncTask<Params, Progress, Result> execute(int type, Params... params) {
        return executeOnExecutor(type, params);
    }

    /**
     * 按type选择线程池执行任务，type为0时使用业务线程池，否则使用picture线程池
     *
     * @param pararms
     * @return
     */
    public final MoreAsyncTask<Params, Progress, Result> executeOnExecutor(int type, Params... pararms) {
        // Only PENDING may run, so each instance executes at most once and a finished task cannot
        // restart.
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
                default:
                    break;
            }
        }

        // The status is set and onPreExecute runs on the caller's thread before the task is
        // queued.
        mStatus = Status.RUNNING;
        onPreExecute();
        // Parameters must be stored before submission, since call() reads them on the worker
        // thread.
        mWorker.mParams = pararms;
        // Any value other than 0 selects the picture pool.
        if (0 == type) {
            ThreadManager.getInstance().executeBL(mFuture);
        }
        else {
            ThreadManager.getInstance().executePicture(mFuture);
        }
        return this;
    }

    public static void execute(Runnable runable, int type) {
        if (0 == type) {
            ThreadManager.getInstance().executeBL(runable);
        }
        else {
            ThreadManager.getInstance().executePicture(runable);
        }
    }

    private void finish(Result result) {
        // A cancel that lands while doInBackground is running still leads to onCancelled instead
        // of onPostExecute.
        if (isCancelled()) {
            onCancelled(result);
        }
        else {
            onPostExecute(result);
        }
        // FINISHED is set after the callbacks, so getStatus() shows RUNNING while they run.
        mStatus = Status.FINISHED;
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] mParams;

    }
}
