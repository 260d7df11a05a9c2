/*
 * Holds one process-wide manager in a static field that callers register with setInstance and read
 * with getInstance, which returns null before any registration. Concrete managers supply the
 * algorithm factory.
 */
package com.zalvevio.api.progene.workbench;

import com.zalvevio.api.progene.algorithms.ProgeneAlgorithmFactory;

public abstract class ProgeneFactoryManager {
    private static ProgeneFactoryManager instance = null;

    public static ProgeneFactoryManager getInstance() {
        return instance;
    }

    public static void setInstance(ProgeneFactoryManager factoryManager) {
        instance = factoryManager;
    }

    public abstract ProgeneAlgorithmFactory getAlgorithmFactory();
    public static int count;

}
