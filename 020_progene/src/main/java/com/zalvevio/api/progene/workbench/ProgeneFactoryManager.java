package com.zalvevio.api.progene.workbench;

import com.zalvevio.api.progene.algorithms.ProgeneAlgorithmFactory;

/**
 * The Class ProgeneFactoryManager.
 */
public abstract class ProgeneFactoryManager {

    /** The instance. */
    private static ProgeneFactoryManager instance = null;

    /**
     * Gets the single instance of ProgeneFactoryManager.
     *
     * @return single instance of ProgeneFactoryManager
     */
    public static ProgeneFactoryManager getInstance() {
        // Stays null until setInstance has been called.
        return instance;
    }

    /**
     * Sets the instance.
     *
     * @param factoryManager the new instance
     */
    public static void setInstance(final ProgeneFactoryManager factoryManager) {
        // Replaces any earlier instance. Passing null clears it.
        instance = factoryManager;
    }

    /**
     * Gets the algorithm factory.
     *
     * @return the algorithm factory
     */
    public abstract ProgeneAlgorithmFactory getAlgorithmFactory();
}
