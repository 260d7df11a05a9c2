/*
 * Holds one process-wide manager, stored by setInstance and read by getInstance, whose subclass
 * decides which protein algorithm factory callers receive.
 */
package com.zalvevio.api.protein.workbench;

import com.zalvevio.api.protein.algorithms.ProteinAlgorithmFactory;

 public abstract class ProteinFactoryManager {
    private static ProteinFactoryManager instance = null;

    /**
     * Returns null until setInstance has been called.
     */
    public static ProteinFactoryManager getInstance() {
        return ProteinFactoryManager.instance;
    }

    public static void setInstance(final ProteinFactoryManager factoryManager) {
        ProteinFactoryManager.instance = factoryManager;
    }

    public abstract ProteinAlgorithmFactory getAlgorithmFactory();
}
