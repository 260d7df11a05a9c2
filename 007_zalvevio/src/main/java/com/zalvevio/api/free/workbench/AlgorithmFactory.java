package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.algorithms.FreeAlgorithmFactory;

/**
 * Use to create Algorithms.
 */
public abstract class AlgorithmFactory {
    private static AlgorithmFactory instance = null;

    static {
        try {
            // The implementation is loaded by name. On failure the error is only logged and
            // instance stays null, so getInstance() then returns null.
            instance = (AlgorithmFactory) Class.forName("com.zalvevio.framework.general.AlgorithmFactoryImpl").newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            ClcLogger.Core.error("Problem instantiating 'com.zalvevio.framework.general.AlgorithmFactoryImpl'", e);
        }
    }

    /**
     * Used to obtain the static instance, where static methods are implemented.
     *
     * @return the static instance
     */
    public static AlgorithmFactory getInstance() {
        return instance;
    }

    public abstract FreeAlgorithmFactory getFreeAlgorithmFactory();
}
