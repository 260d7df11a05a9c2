package com.zalvevio.api.free.datatypes.bioinformatics.dotplot;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Implemented by objects that expose their data through a DotPlotAccessor rather than directly.
 */
public interface DotPlotAccessibleObject extends ClcObject {

    /**
     * Must return the accessor object for the dot plot.
     *
     * @return The accessor for the dot plot.
     */
    DotPlotAccessor getDotPlotAccessor();

}
