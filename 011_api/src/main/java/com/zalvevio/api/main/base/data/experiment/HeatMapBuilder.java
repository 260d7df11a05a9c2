package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;

import java.util.List;
import java.util.Map;

/**
 * The Builder pattern for constructing <code>HeatMap</code>s.
 * 
 *
 * @param <R> row type
 * @param <C> column type
 */
public interface HeatMapBuilder<R, C> {

    /**
     * @param rowObjects the objects that the rows are representing.
     * A row object must have a properly overwritten toString
     * @return the builder
     */
    public HeatMapBuilder<R, C> rowObjects(List<R> rowObjects);

    /**
     * @param rowTree the tree showing how rows are clustered together
     * @return the builder
     */
    public HeatMapBuilder<R, C> rowTree(final int[] rowTree);
    
    /**
     * As with row objects, toString is used as the column name, and the names are mapped back to
     * these objects for grouping details.
     */
    public HeatMapBuilder<R, C> columnObjects(final List<C> columnObjects);
    
    public HeatMapBuilder<R, C> columnTree(final int[] columnTree);
    
    /**
     * Maps column objects to group labels. A partial function may leave some columns without a
     * group.
     */
    public HeatMapBuilder<R, C> columnGrouping(final PartialFunction<C, String> columnGrouping);
    
    public HeatMapBuilder<R, C> values(final double[][] values);
    
    public HeatMapBuilder<R, C> clustering(final Clustering clustering);
    
    public HeatMapBuilder<R, C> metadata(HeatMapMetaData rowMetaData, final String data);
    
    public HeatMapBuilder<R, C> metadataMap(Map<HeatMapMetaData, String> map);
    
    /**
     * Rows of the table are matched to columns by position, so they must be in column object
     * order.
     */
    public HeatMapBuilder<R, C> metadataTable(MetadataTable metadataTable);
    
    /**
     * Returns the HeatMap built from the values given to the calls above.
     */
    public HeatMap finish();
}
