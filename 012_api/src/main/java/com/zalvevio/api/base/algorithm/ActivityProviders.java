package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;

public class ActivityProviders {
    private ActivityProviders() {
    }

    public static ActivityProvider nullProvider() {
        return new ActivityProvider() {
            @Override
            public Activity getActivityFor(Object object) {
                return NullActivity.INSTANCE;
            }
        };
    }

    /**
     * Returns an {@link ActivityProvider} which spreads the progress of the given {@link Activity} over
     * <code>objectCount</code> calls to its {@link ActivityProvider#getActivityFor(Object)} method.
     */
    public static ActivityProvider fineGrainedProvider(final Activity activity, final int objectCount) {
        return new ActivityProvider() {
            int done = 0;

            @Override
            public Activity getActivityFor(Object object) throws InterruptedException {
                // Reports on the first call and then on every 1024th (done 0, 1024, 2048, …) to
                // limit stop checks and progress updates.
                if ((done & 1023) == 0) {
                    activity.checkStop();
                    // Progress is taken before counting the current call, so it stays below 1.0
                    // for objectCount calls.
                    activity.setProgress((double) done / objectCount);
                }
                done++;
                return NullActivity.INSTANCE;
            }
        };
    }

    /**
     * Returns an {@link ActivityProvider} which provides the given {@link Activity} for the
     * given object.
     */
    public static ActivityProvider singleton(final Object o, final Activity activity) {
        return new ActivityProvider() {
            @Override
            public Activity getActivityFor(Object object) {
                // Compares by identity, so an object that is only equal to o gets the null
                // activity.
                return object == o ? activity : NullActivity.INSTANCE;
            }
        };
    }
}
