/*
 * Wraps another Activity and forwards only the stop calls (checkStop, shouldStop, stopProcess) to
 * it. Progress, description and suspension calls are ignored, and their getters return fixed
 * values (null, 0.0, false).
 */
package com.zalvevio.api.base.process;

public final class NullActivityWithCheckStop implements Activity {

    private final Activity activity;

    public NullActivityWithCheckStop(Activity activity) {
        this.activity = activity;
    }

    public void checkStop() throws InterruptedException {
        activity.checkStop();
    }

    public Activity getChildActivity(double fraction) {
        // Returns itself instead of a new child, so nested work keeps the same stop handling and
        // still records no progress.
        return this;
    }

    public String getCurrentActivity() {
        return null;
    }

    public double getProgress() {
        return 0.0;
    }

    public boolean isSuspended() {
        return false;
    }

    public void setCurrentActivity(String currentDescription) {
    }

    public void setProgress(double percentDone) {
    }

    public void setProgress(int currentIteration, int maxIteration) {
    }

    public void setProgress(long currentIteration, long maxIteration) {
    }

    public void setSuspended(boolean suspended) {
    }

    public boolean shouldStop() {
        return activity.shouldStop();
    }

    public void stopProcess() {
        activity.stopProcess();
    }
}
