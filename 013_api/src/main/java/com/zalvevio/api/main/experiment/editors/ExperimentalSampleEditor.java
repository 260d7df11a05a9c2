package com.zalvevio.api.main.experiment.editors;

import com.zalvevio.api.free.editors.framework.Editor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;

/**
 * An editor for a particular type of {@link ExperimentalSample}.
 * 
 * @param <S> the type of the {@code ExperimentalSample} typed by this editor
 */
public interface ExperimentalSampleEditor<S extends ExperimentalSample> extends Editor {

    /**
     * Returns the sample this editor displays, typed as S.
     */
    S getSample();
}
