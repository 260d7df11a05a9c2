package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * An {@link Algorithm} that changes its input objects in place.
 */
public interface ModifyObjectsAlgorithm extends InputObjectsAlgorithm {

    /**
     * @return the input objects changed by the last run
     */
    List<ClcObject> getModifiedObjects();
}
