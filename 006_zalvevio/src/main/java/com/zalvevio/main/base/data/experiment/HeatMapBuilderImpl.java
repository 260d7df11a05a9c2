package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.main.base.data.experiment.Axis;
import com.zalvevio.api.main.base.data.experiment.Clustering;
import com.zalvevio.api.main.base.data.experiment.HeatMapBuilder;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fluent builder. Rows, columns and values are required; the trees, grouping, metadata and table
 * may be left unset.
 */
class HeatMapBuilderImpl<R, C> implements HeatMapBuilder<R, C> {
    private List<R> rowObjects;
    private List<C> columnObjects;
    private double[][] values;
    private Map<HeatMapMetaData, String> metadataMap = new HashMap<HeatMapMetaData, String>();
    private int[] rowTree;
    private int[] columnTree;
    private PartialFunction<C, String> columnGrouping;
    private MetadataTable metadataTable;

    /**
     * These default titles live in the initial map. Calling metadataMap() later replaces the map
     * and drops them, together with any earlier metadata() or clustering() entries.
     */
    public HeatMapBuilderImpl() {
        metadataMap.put(HeatMapMetaData.COL_TITLE, Axis.SAMPLES.shortDisplayName);
        metadataMap.put(HeatMapMetaData.ROW_TITLE, Axis.FEATURES.shortDisplayName);
    }
    

    /**
     *
     * @return this object
     */
    public HeatMapBuilder<R, C> rowObjects(List<R> rowObjects) {
        this.rowObjects = rowObjects;
        return this;
    }


    /**
     *
     * @return this object
     */
    public HeatMapBuilder<R, C> rowTree(int[] rowTree) {
        this.rowTree = rowTree;
        return this;
    }


    /**
     *
     * @return this object
     */
    public HeatMapBuilder<R, C> columnObjects(List<C> columnObjects) {
        this.columnObjects = columnObjects;
        return this;
    }


    /**
     *
     * @return this object
     */
    public HeatMapBuilder<R, C> columnTree(int[] colTree) {
        columnTree = colTree;
        return this;
    }

    /**
     * Set a function that maps one or more elements from the
     * columnObjects collection onto group names. A group name will be a header
     * in the heat map.
     * @param colGrouping
     * @return this object
     */
    public HeatMapBuilder<R, C> columnGrouping(PartialFunction<C, String> colGrouping) {
        this.columnGrouping = colGrouping;
        return this;
    }


    /**
     *
     * @param  values  must not be modified after this. One row per row, one column per column
     * @return this object
     */
    public HeatMapBuilder<R, C> values(double[][] values) {
        // Kept by reference. HeatMapImpl does not copy it either.
        this.values = values;
        return this;
    }

    public HeatMapBuilder<R, C> clustering(Clustering clustering) {
        // Writes DESCRIPTION and HELP_ID into the current map, so call this after metadataMap() if
        // both are used.
        HeatMapTools.appendClustering(clustering, metadataMap);
        return this;
    }
    
    public HeatMapBuilder<R, C> metadata(HeatMapMetaData metaData, String value) {
        metadataMap.put(metaData, value);
        return this;
    }

    public HeatMapBuilder<R, C> metadataMap(Map<HeatMapMetaData, String> metadataMap) {
        // The map is kept as given, not copied, so later metadata() or clustering() calls write
        // into the caller's map.
        this.metadataMap = metadataMap;
        return this;
    }

    public HeatMapBuilder<R, C> metadataTable(MetadataTable metadataTable) {
        this.metadataTable = metadataTable;
        return this;
    }

    /**
     * Finalize a heat map created with this builder.
     *
     * @return a new heat map
     */
    public HeatMap finish() {
        validate();
        // Only the row and column lists are copied here. The trees are cloned by HeatMapImpl,
        // while values and the metadata map are shared. The grouping cast is unchecked.
        return new HeatMapImpl(new ArrayList<Object>(rowObjects),
                rowTree,
                new ArrayList<Object>(columnObjects),
                columnTree,
                (PartialFunction<Object, Object>)(PartialFunction) columnGrouping,
                values,
                metadataMap,
                metadataTable);
    }

    /**
     * Checks for null only. Size mismatches between values, rows, columns and trees surface as
     * IllegalArgumentException from the HeatMapImpl constructor.
     */
    private void validate() {
        if (rowObjects == null) {
            throw new IllegalStateException("Rows must be set");
        }
        if (columnObjects == null) {
            throw new IllegalStateException("Columns must be set");
        }
        if (values == null) {
            throw new IllegalStateException("Values must be set");
        }
    }
}
