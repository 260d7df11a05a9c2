package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An {@link Algorithm} that creates new objects.
 */
public interface CreateObjectsAlgorithm extends Algorithm {

    /**
     * @return the objects created by the last run
     */
    ClcObject[] getOutputObjects();

    /**
     * @return the classes of the objects the algorithm creates
     */
    Class<?>[] getOutputTypes();
}
