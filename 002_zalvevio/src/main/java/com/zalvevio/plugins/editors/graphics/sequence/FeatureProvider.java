package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;

import java.util.List;

/**
 * A {@code FeatureProvider} supplies a set of labeled features for a part
 * of a view.
 */
public interface FeatureProvider
{

    /**
     * Returns a list of features relating to the current view specified by the
     * parameters.
     *
     * @param model A model in effect containing feature-specific parameters
     * such as feature minimum pixel size etc.
     *
     * @param mode A strand mode specifying which strands should be included in
     * the result,
     *
     * @param start Starting vector coordinate (inclusive).
     *
     * @param end Ending vector coordinate (exclusive).
     *
     * @param trans The scale factor ({@code end-start} multiplied by {@code
     * trans} gives an estimate of the output size of the data).
     *
     */
    List<FeatureInfo> getFeatures(
            FeatureShowModelIF model, FeatureStrandMode mode, int start,
            int end, double trans);

}
