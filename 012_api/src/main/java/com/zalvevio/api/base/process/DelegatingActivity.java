/*
 * Wraps an activity and passes each Activity call through to it unchanged. Progress, stop and
 * suspension state all live in the delegate. Children come back wrapped in a plain
 * DelegatingActivity, not in a subclass, so a subclass's overrides do not reach its children.
 */
package com.zalvevio.api.base.process;

/**
 * Decorates an activity to delegate calls to the invoked activity.
 *
 */
public class DelegatingActivity implements Activity {
    /**
     * The wrapped activity, used without a null check, so a null delegate fails on the first call.
     */
    protected final Activity delegate;

    public DelegatingActivity(Activity delegate) {
        this.delegate = delegate;
    }

    @Override
    public double getProgress() {
        return delegate.getProgress();
    }

    @Override
    public void setProgress(double progress) {
        delegate.setProgress(progress);
    }

    @Override
    public void setProgress(int currentIteration, int maxIteration) {
        delegate.setProgress(currentIteration, maxIteration);
    }

    @Override
    public void setProgress(long currentIteration, long maxIteration) {
        delegate.setProgress(currentIteration, maxIteration);
    }

    @Override
    public Activity getChildActivity(double fraction) {
        // The delegate creates and registers the child, so the child's fraction counts toward the
        // delegate's own progress; only the returned handle is wrapped.
        Activity childActivity = delegate.getChildActivity(fraction);
        return new DelegatingActivity(childActivity);
    }

    @Override
    public void stopProcess() {
        // Stopping acts on the delegate, so callers that share it all see shouldStop become true.
        delegate.stopProcess();
    }

    @Override
    public boolean isSuspended() {
        return delegate.isSuspended();
    }

    @Override
    public void setSuspended(boolean isSuspended) {
        delegate.setSuspended(isSuspended);
    }

    @Override
    public boolean shouldStop() {
        return delegate.shouldStop();
    }

    @Override
    public void checkStop() throws InterruptedException {
        delegate.checkStop();
    }

    @Override
    public void setCurrentActivity(String activity) {
        delegate.setCurrentActivity(activity);
    }

    @Override
    public String getCurrentActivity() {
        return delegate.getCurrentActivity();
    }
}
