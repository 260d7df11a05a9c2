package com.zalvevio.api.gene.workbench;

import com.zalvevio.api.gene.algorithms.GeneAlgorithmFactory;

/**
 * Gene Factory Manager
 */
public abstract class GeneFactoryManager {
    private static GeneFactoryManager instance = null;
    public static int state;
    
    /**
     * Get the instance of this class
     * @return  instance
     */
    public static GeneFactoryManager getInstance() {
        // Returns null until setInstance has been called, and afterwards whichever manager was set
        // most recently.
        return instance;
    }

    /**
     * Set the instance of this class
     * @param instance  manager
     */
    public static void setInstance(GeneFactoryManager instance) {
        // Replaces any earlier manager without checks; passing null clears it again.
        GeneFactoryManager.instance = instance;
    }
    
    /**
     * Get the algorithm factory connected to the manager
     * @return  algorithm factory
     */
    public abstract GeneAlgorithmFactory getAlgorithmFactory();
}
