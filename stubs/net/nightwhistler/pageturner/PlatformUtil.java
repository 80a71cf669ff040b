/*
 * A small working replacement of outside code (no registry serves it), written from its callers.
 */
package net.nightwhistler.pageturner;

import android.os.AsyncTask;

public class PlatformUtil {

    /**
     * Runs the task on the thread pool, so long-running tasks (the statistics loop) do not hold
     * up the others as they would on the serial executor.
     */
    @SafeVarargs
    public static <P, Q, R> void executeTask(AsyncTask<P, Q, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
