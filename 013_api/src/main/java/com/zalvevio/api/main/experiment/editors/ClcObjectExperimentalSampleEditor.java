package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ClcObjectExperimentalSample;

/**
 * An editor for a particular type of {@link ClcObjectExperimentalSample}.
 *
 * @param <C> the type of the {@code ClcObject}s contained in the sample
 * @param <S> the type of the {@code ClcObjectExperimentalSample} typed by this editor
 */
public interface ClcObjectExperimentalSampleEditor<C extends ClcObject, S extends ClcObjectExperimentalSample<C>>
        extends ExperimentalSampleEditor<S> {}
