/*
 * Wraps another Activity and forwards every call to it with two changes: NaN progress values are
 * dropped, and any current-activity text is replaced by a fixed message naming the executed
 * algorithm. Child activities are wrapped the same way, so both rules hold throughout the nested
 * progress tree.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.process.Activity;

class WorkflowActivity implements Activity {
    private final Activity inner;
    private final String executedAlgo;

    WorkflowActivity(Activity activity, String algoName) {
        this.inner = activity;
        this.executedAlgo = algoName;
    }

    @Override
    public double getProgress() {
        return this.inner.getProgress();
    }

    @Override
    public void setProgress(double progress) {
        // A NaN fraction is ignored, so the inner activity keeps its last valid progress; the int
        // and long overloads are passed through unchecked.
        if (!Double.valueOf(progress).isNaN()) {
            inner.setProgress(progress);
        }
    }

    @Override
    public Activity getChildActivity(double fraction) {
        // Wrapping the child carries the algorithm name down, so nested activities report the same
        // label.
        return new WorkflowActivity(this.inner.getChildActivity(fraction), executedAlgo);
    }

    @Override
    public void stopProcess() {
        this.inner.stopProcess();
    }

    @Override
    public boolean isSuspended() {
        return this.inner.isSuspended();
    }

    @Override
    public void setSuspended(boolean isSuspended) {
        this.inner.setSuspended(isSuspended);
    }

    @Override
    public boolean shouldStop() {
        return this.inner.shouldStop();
    }

    @Override
    public void checkStop() throws InterruptedException {
        this.inner.checkStop();
    }

    @Override
    public void setProgress(int currentIteration, int maxIteration) {
        this.inner.setProgress(currentIteration, maxIteration);
    }

    @Override
    public void setProgress(long currentIteration, long maxIteration) {
        this.inner.setProgress(currentIteration, maxIteration);
    }

    @Override
    public void setCurrentActivity(String activity) {
        // The argument is ignored: with algoName "X", any call sets the text "Executing X".
        this.inner.setCurrentActivity("Executing " + executedAlgo);
    }

    @Override
    public String getCurrentActivity() {
        return this.inner.getCurrentActivity();
    }
}
