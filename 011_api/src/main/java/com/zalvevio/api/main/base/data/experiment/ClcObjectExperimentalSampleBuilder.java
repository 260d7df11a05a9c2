package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * @param <C> Type of free data objects
 * @param <S> Sample type
 */
public interface ClcObjectExperimentalSampleBuilder<C extends ClcObject, S extends ClcObjectExperimentalSample<C>> extends ExperimentalSampleBuilder<S> {

}
