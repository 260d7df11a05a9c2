package com.zalvevio.api.free.gui.busy;

import com.zalvevio.api.base.process.Activity;

/**
 * Interface for running a task in a BusyRunner.
 */
public interface BusyRunnable {
    /**
     * Runs the busy runnable on a background thread.
     * @param activity An activity which can be used by the runnable to set the progress in
     *                 the busy window and check if cancellation has been triggered.
     * @throws InterruptedException If cancellation has been triggered.
     * @throws Exception If some other error occurs.
     */
    void run(Activity activity) throws InterruptedException, Exception;
}
