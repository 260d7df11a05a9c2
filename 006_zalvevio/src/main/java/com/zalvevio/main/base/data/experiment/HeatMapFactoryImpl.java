/*
 * Implements the heat map factory by passing each argument to a fresh HeatMapBuilderImpl and
 * returning what its finish call builds.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapFactory;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.List;
import java.util.Map;

/**
 * Creates heat maps using {@link HeatMapBuilderImpl}.
 */
public final class HeatMapFactoryImpl extends HeatMapFactory {
    /**
     * The column grouping's results are cast, unchecked, from Object to String through a raw type,
     * and no result is checked here.
     */
    public <R, C> HeatMap createHeatMap(List<R> rowObjects, 
                                        int[] rowTree,
                                        List<C> colObjects, 
                                        int[] colTree,
                                        PartialFunction<C, Object> colGrouping, double[][] values,
                                        Map<HeatMapMetaData, String> metadata,
                                        MetadataTable mdTable) {
        // metadataMap replaces the builder's default map, so the column and row titles set in the
        // builder's constructor are dropped unless the caller's map holds them; finish throws
        // IllegalStateException when rows, columns or values are null.
        return new HeatMapBuilderImpl<R, C>().rowObjects(rowObjects).
                rowTree(rowTree).
                columnObjects(colObjects).
                columnTree(colTree).
                columnGrouping((PartialFunction<C, String>)(PartialFunction)colGrouping).
                values(values).
                metadataMap(metadata).
                metadataTable(mdTable).
                finish();
    }
}
