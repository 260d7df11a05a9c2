/*
 * Declares progress reporting, child activities given a fraction, suspension and stop requests for
 * a running process.
 */
package com.zalvevio.api.base.process;

public interface Activity {

    double getProgress();

    void setProgress(double v);

    void setProgress(int v, int max);

    void setProgress(long v, long max);

    Activity getChildActivity(double fractionPart);

    void stopProcess();

    boolean isSuspended();

    void setSuspended(boolean suspended);

    boolean shouldStop();

    /**
     * Declared to throw InterruptedException, which callers must handle or propagate.
     */
    void checkStop() throws InterruptedException;

    void setCurrentActivity(String activityDescription);

    String getCurrentActivity();

}
