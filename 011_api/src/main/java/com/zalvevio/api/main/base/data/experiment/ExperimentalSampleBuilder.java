package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;

/**
 * This is a builder pattern for building up a {@linkplain ExperimentalSample}.
 * @param <S> The type of the {@linkplain ExperimentalSample}
 *
 */
public interface ExperimentalSampleBuilder<S extends ExperimentalSample> extends Cleanupable {

    // --- row count
    int getRowCount();

    // --- finisher

    /**
     * Call this methods after all the columns have been added to do finalizing
     * steps and to obtain the {@linkplain ExperimentalSample}
     *
     * @param activity the activity
     * @return The {@linkplain ExperimentalSample} created. Throws
     * {@linkplain IllegalArgumentException} if the loadMethods has not been
     * called for this builder.
     * @throws InterruptedException
     */
    S finish(Activity activity) throws InterruptedException;
}
