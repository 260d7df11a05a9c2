/*
 * A unit of download work that can be started, resumed or retried, and that reports its progress
 * fraction, weight and label.
 */
package com.zalvevio.genomics.base;

abstract interface DownloadTask {

    void resume() throws Exception;

    void start() throws Exception;

    void retry() throws Exception;

    double getFraction();

    double getWeight();

    String getCurrentActivity();

    boolean isCancellable();
    
    boolean isSuspendable();

    void abort();

}
