package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * An {@link Algorithm} that works on objects the user selects.
 */
public interface InputObjectsAlgorithm extends Algorithm {

    void setObjects(ClcObject[] objects);

    ClcObject[] getInputObjects();
}
