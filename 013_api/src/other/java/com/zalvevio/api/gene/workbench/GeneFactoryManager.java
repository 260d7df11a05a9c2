package com.zalvevio.api.gene.workbench;

import com.zalvevio.api.gene.algorithms.GeneAlgorithmFactory;

/**
 * A class for holding and getting different factories.
 *
 */
public abstract class GeneFactoryManager {

    /**
     * The instance of this manager
     */
    private static GeneFactoryManager instance = null;

    /**
     * Get the general manager for gene related factories
     * @return the manager
     */
    public static GeneFactoryManager getInstance() {
        // Returns null until setInstance has been called.
        return instance;
    }

    /**
     * Sets the general manager for gene related factories
     * @param fm the manager
     */
    public static void setInstance(GeneFactoryManager fm) {
        // Replaces any earlier manager; passing null makes getInstance return null again.
        instance = fm;
    }

    /**
     * Gets the <code>GeneAlgorithmFactory</code>.
     * @return the algorithm factory
     */
    public abstract GeneAlgorithmFactory getAlgorithmFactory();

}
