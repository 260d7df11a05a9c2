/*
 * Read-only view of a heat map's data together with a replaceable selection model. Cells are read
 * by row and column index through getValue. The matching row and column objects, the tree arrays,
 * the column grouping and the value range each come from their own getter. Descriptive strings are
 * looked up per HeatMapMetaData key. The default accessor wraps the heat map itself, so
 * implementations need not supply one.
 */
package com.zalvevio.api.main.base.data.experiment.heatmap;

import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.util.model.PermutableListSelectionModel;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessibleObject;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.main.base.data.experiment.HeatMapAsHeatMapAccessor;

import java.util.List;

public interface HeatMap extends ClcObject, HeatMapSource, HeatMapAccessibleObject {

    public String getMetadata(HeatMapMetaData key);

    public List<Object> getRowObjects();
    public List<Object> getColObjects();

    public PartialFunction<Object, Object> getColGrouping();

    public int[] getRowTree();
    public int[] getColTree();

    public double getValue(int row, int col);
    public double getMinValue();
    public double getMaxValue();

    public PermutableListSelectionModel getSelectionModel();

    public void setSelectionModel(PermutableListSelectionModel selectionModel);

    public MetadataTable getMetadataTable();

    public boolean hasMetadata();

    @Override
    default HeatMapAccessor getHeatMapAccessor() {
        // A new wrapper is built on each call; it is not cached.
        return new HeatMapAsHeatMapAccessor(this);
    }
}
