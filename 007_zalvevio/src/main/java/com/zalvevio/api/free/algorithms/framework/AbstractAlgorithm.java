package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;

/**
 * An abstract implementation of {@link Algorithm} that resets its settings on construction.
 */
public abstract class AbstractAlgorithm extends AbstractProgressMeasurable implements Algorithm, Cleanupable {

    /**
     * Creates the algorithm and calls setToDefault().
     *
     */
    public AbstractAlgorithm() {
        // Overrides run before subclass field initializers, so setToDefault must not depend on
        // subclass fields.
        setToDefault();
    }

}
