package com.zalvevio.api.gene.base.graphics.heatmap;

import java.util.List;

/***
 * Provided to support coloured bars next to a heatmap.
 * Note that these can be associated with either columns or rows.
 *
 */
public interface HeatMapMetadataAccessor {

    /**
     * Each category is drawn as one coloured bar. Implementations may throw instead of returning
     * categories.
     */
    List<? extends HeatMapMetadataCategory> getCategories() throws UnsupportedOperationException;
}
