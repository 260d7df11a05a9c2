package com.zalvevio.plugins.editors.graphics.gis.tracks.framework.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;

/**
 *
 * ScaleGranularityConverter interface.
 *
 */
public interface ScaleGranularityConverter {

    /**
     * Converts a scale to the granularity level
     *
     * @param scaleX the horizontal scale
     * @return a {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity} object.
     */
    public Granularity getGranularity(double scaleX);

}
