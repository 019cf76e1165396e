/*
 * Adds a parallel start to AsyncTask.
 */
package com.zenrirex.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that can be started on the shared thread pool instead of the serial executor.
 */
public abstract class RBAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Runs the task on AsyncTask.THREAD_POOL_EXECUTOR, so it does not wait behind other tasks.
     * Returns this task.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeParallel(final Params... params) {
        // As with execute, call it on the main thread and only once per task; tasks started this
        // way may run at the same time.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
