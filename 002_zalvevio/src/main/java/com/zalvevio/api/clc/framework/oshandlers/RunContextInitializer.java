package com.zalvevio.api.clc.framework.oshandlers;

/**
 * Hook for setting up the run context; each implementation decides what init prepares.
 */
public interface RunContextInitializer {

    /**
     * Initialize the run context
     */
    void init();
}
