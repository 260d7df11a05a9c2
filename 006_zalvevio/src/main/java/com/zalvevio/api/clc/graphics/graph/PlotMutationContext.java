package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * To be implemented by mutating objects needing to transfer more information
 * about what causes the mutation.
 */
public interface PlotMutationContext {

    /**
     * Get the application context, in which the mutation originates.
     *
     * @return The context, in which the mutation originates, being non-null.
     */
    ApplicationContext getApplicationContext();
}
