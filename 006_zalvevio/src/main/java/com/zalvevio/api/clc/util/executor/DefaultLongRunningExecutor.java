/*
 * Runs a callable on the calling thread, posting the message to one activity and giving a second
 * activity to the callable for progress. The Builder defaults the message activity to
 * NullActivity.INSTANCE. If no progress activity is set, finish wraps the message activity in
 * IgnoreProgressActivity, which drops every setProgress call and returns itself for child
 * activities. DEFAULT_INSTANCE is built with both defaults.
 */
package com.zalvevio.api.clc.util.executor;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.DelegatingActivity;
import com.zalvevio.api.base.process.NullActivity;

public class DefaultLongRunningExecutor implements LongRunningExecutor {

    public static final LongRunningExecutor DEFAULT_INSTANCE = DefaultLongRunningExecutor.begin().finish();
    private final Activity activityForMessage;
    private final Activity activityForProgress;

    private DefaultLongRunningExecutor(Activity activityForMessage, Activity activityForProgress) {
        this.activityForMessage = activityForMessage;
        this.activityForProgress = activityForProgress;
    }

    @Override
    public <T> T execute(String message, LongRunningCallable<T> callable) {
        // The message is posted before the callable starts, so it is visible for the whole run.
        activityForMessage.setCurrentActivity(message);

        return callable.run(activityForProgress);
    }

    public static Builder begin() {
        return new Builder();
    }

    public static class Builder {
        private Activity activityForMessage = NullActivity.INSTANCE;
        /**
         * Null marks "not set"; finish replaces it with a progress-ignoring wrapper around the
         * message activity.
         */
        private Activity activityForProgress = null;

        public Builder activityForMessage(Activity activity) {
            activityForMessage = activity;
            return this;
        }

        public Builder activityForProgress(Activity activity) {
            activityForProgress = activity;
            return this;
        }

        /**
         * Sets one activity for both roles, so progress reaches the same activity that shows the
         * message.
         */
        public Builder activity(Activity activity) {
            activityForMessage(activity);
            activityForProgress(activity);
            return this;
        }

        public DefaultLongRunningExecutor finish() {
            if (activityForProgress == null) {
                activityForProgress = new IgnoreProgressActivity(activityForMessage);
            }

            return new DefaultLongRunningExecutor(activityForMessage, activityForProgress);
        }
    }

    private static class IgnoreProgressActivity extends DelegatingActivity {

        public IgnoreProgressActivity(Activity delegate) {
            super(delegate);
        }

        @Override
        public void setProgress(double progress) {
            // no operation
        }

        @Override
        public void setProgress(int currentIteration, int maxIteration) {
            // no operation
        }

        @Override
        public void setProgress(long currentIteration, long maxIteration) {
            // no operation
        }

        /**
         * Returning itself means nested child activities also ignore progress, while the remaining
         * calls go through the inherited delegation.
         */
        @Override
        public Activity getChildActivity(double fraction) {
            return this;
        }
    }
}
