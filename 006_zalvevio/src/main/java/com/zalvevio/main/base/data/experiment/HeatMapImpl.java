/*
 * Holds a matrix of doubles with row and column labels, optional clustering trees, a column
 * grouping, display metadata and an optional metadata table. The constructor copies the label
 * lists and trees, checks that each tree has 2n-1 entries and that the matrix matches the label
 * counts, and records the smallest and largest value while scanning. A row selection model over an
 * identity permutation is rebuilt after construction and after restoreState, because it is
 * transient. writeReplace and restoreState move the state through a value object.
 */
package com.zalvevio.main.base.data.experiment;

import com.zalvevio.api.base.math.permutation.PermutationTools;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.util.EnumMapTools;
import com.zalvevio.api.clc.util.model.BulkListSelectionModel;
import com.zalvevio.api.clc.util.model.ListSelectionTools;
import com.zalvevio.api.clc.util.model.PermutableListSelectionModel;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessibleObject;
import com.zalvevio.api.gene.base.graphics.heatmap.HeatMapAccessor;
import com.zalvevio.api.main.base.data.experiment.HeatMapAsHeatMapAccessor;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMap;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapMetaData;
import com.zalvevio.api.main.base.data.experiment.heatmap.HeatMapSourceMetaData;
import com.zalvevio.data.Replaceable;
import com.zalvevio.plugins.microarray.object.value.HeatMapImplValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HeatMapImpl extends AbstractClcObject implements HeatMap, Replaceable, HeatMapAccessibleObject {
    /**
     * Transient, so it is never written out; initSelectionModel recreates it.
     */
    private transient PermutableListSelectionModel selectionModel;

    private List<Object> rowObjects;
    private int[] rowTree;
    private List<Object> colObjects;
    private int[] colTree;
    private PartialFunction<Object, Object> colGrouping;
    /**
     * Extremes of the matrix, found by the constructor scan or read back in restoreState.
     */
    private double minValue;
    private double maxValue;
    /**
     * Indexed values[row][col] and kept by reference, not copied.
     */
    private double[][] values;
    private Map<HeatMapMetaData, String> metadata;
    private MetadataTable metadataTable;

    /**
     *
     * @param  rowObjects  identifies the features
     * @param  rowTree  may be null
     * @param  colObjects  identifies the columns
     * @param  colTree  may be null
     * @param  values  must correspond exactly to rows and columns
     * @param  mdTable  contains metadata for the rows, and maybe something to describe the columns
     */
    public HeatMapImpl(List<Object> rowObjects, int[] rowTree,
                        List<Object> colObjects, int[] colTree,
                        PartialFunction<Object, Object> colGrouping, double[][] values,
                        Map<HeatMapMetaData, String> metadata,
                        MetadataTable mdTable) {
        // Lists are copied and wrapped read-only so that later changes to the caller's lists do
        // not reach this heat map; trees are cloned for the same reason.
        this.rowObjects = Collections.unmodifiableList(new ArrayList<Object>(rowObjects));
        this.rowTree = rowTree == null ? null : rowTree.clone();
        this.colObjects = Collections.unmodifiableList(new ArrayList<Object>(colObjects));
        this.colTree = colTree == null ? null : colTree.clone();
        this.colGrouping = colGrouping;
        // The matrix is stored as given, so the caller must not change it afterwards.
        this.values = values;
        // A tree must have 2n-1 entries for n objects, so 4 rows need a row tree of length 7; with
        // no rows, any non-null tree fails because 2*0-1 is -1.
        if (rowTree != null && rowTree.length != 2 * rowObjects.size() - 1) {
            throw new IllegalArgumentException("Row count/row tree mismatch");
        }
        if (colTree != null && colTree.length != 2 * colObjects.size() - 1) {
            throw new IllegalArgumentException("Col count/col tree mismatch");
        }
        // Checked before the per-row loop, so a missing row shows up as a row count mismatch; a
        // null values array throws NullPointerException here.
        if (values.length != rowObjects.size()) {
            throw new IllegalArgumentException("Row count mismatch. Was " + values.length +
                    ", expected " + rowObjects.size());
        }
        final int colCount = colObjects.size();
        // A single pass checks each row's width and tracks the extremes; for example, rows {-2, 5}
        // and {1, 3} leave minValue at -2 and maxValue at 5.
        for (int i = 0; i < values.length; i++) {
            if (values[i].length != colCount) {
                throw new IllegalArgumentException("Col count mismatch at row " + i + 
                        ". Was " + values[i].length +
                        ", expected " + colCount);
            }
            for (int j = 0; j < values[i].length; j++) {
                double v = values[i][j];
                if (v < minValue) {
                    minValue = v;
                }
                if (maxValue < v) {
                    maxValue = v;
                }
            }
        }
        this.metadata = metadata;
        this.metadataTable = mdTable;
        // Must run after rowObjects is set, because the permutation size comes from the row count.
        initSelectionModel();
    }

    private void initSelectionModel() {
        // Wraps a bulk selection model in a permutation proxy that starts in identity order, with
        // one index per row.
        selectionModel = ListSelectionTools.createPermutationProxy(new BulkListSelectionModel(),
                PermutationTools.getIdentityPermutation(rowObjects.size()));
    }

    public String getMetadata(HeatMapMetaData key) {
        return metadata.get(key);
    }

    public MetadataTable getMetadataTable() {
        return metadataTable;
    }

    public Map<Object, HeatMap> getHeatMaps() {
        // Gives a single-entry map whose key is the DESCRIPTION metadata value.
        return CreateMap.of(metadata.get(HeatMapMetaData.DESCRIPTION), (HeatMap)this);
    }

    public String getHeatMapSourceMetaData(HeatMapSourceMetaData key) {
        // No source metadata is kept, so every key gives null.
        return null;
    }
    
    public PartialFunction<Object, Object> getColGrouping() {
        return colGrouping;
    }

    public String getSizeDescription() {
        // Counts use grouping separators, e.g. "Columns: 1,200. Rows: 35" in an English locale.
        return String.format("Columns: %,d. Rows: %,d", colObjects.size(), rowObjects.size());
    }

    public PermutableListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(PermutableListSelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    public int[] getRowTree() {
        // Returns a copy so that callers cannot change the stored tree; returns null when no tree
        // was given.
        return rowTree == null ? null : (int[])rowTree.clone();
    }

    public int[] getColTree() {
        return colTree == null ? null : (int[])colTree.clone();
    }

    public List<Object> getRowObjects() {
        return rowObjects;
    }

    public List<Object> getColObjects() {
        return colObjects;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getValue(int row, int col) {
        // Indices are checked only by the array itself, so an out-of-range row or column throws
        // ArrayIndexOutOfBoundsException.
        return values[row][col];
    }

    public String getClassKey() {
        return "HeatMapImpl";
    }

    public String getTypeName() {
        return "Heat Map";
    }

    public HeatMapAccessor getHeatMapAccessor() {
        return new HeatMapAsHeatMapAccessor(this);
    }

    public HeatMapImpl() {
    }

    @Override
    public void restoreState(Object inputValue) throws ObjectStreamException {
        HeatMapImplValue value = (HeatMapImplValue)inputValue;
        super.restoreStateClcObject(value);
        rowObjects = value.rowObjects;
        rowTree = value.rowTree;
        colObjects = value.colObjects;
        colTree = value.colTree;
        values = value.values;
        minValue = value.minValue;
        maxValue = value.maxValue;
        // A null metadata map marks a value stored without one; the map is then rebuilt from the
        // construct history entry.
        if (value.metadata == null) {
            metadata = HeatMapTools.extractMetadataFromOldHistoryEntry(getHistory().getConstructEntry());
        } else {
            metadata = EnumMapTools.createEnumMap(value.metadata, HeatMapMetaData.class, String.class);
        }
        // The table is rebuilt only when both columns and rows were stored; otherwise
        // metadataTable is left unset and hasMetadata reports false.
        if (value.metadataColumns != null && value.metadataRows != null) {
            List<MetadataColumn<?>> columns  = value.metadataColumns;
            String nameToUse;
            if (value.metadataName != null) {
                nameToUse = value.metadataName;
            } else {
                nameToUse = "No name";
            }
            MetadataTable.Builder b = MetadataTable.build(nameToUse, 
                    columns);
            // Rows are stored untyped and are cast back to MetadataRow one at a time.
            for (Object mr : value.metadataRows) {
                b.add((MetadataRow) mr);
            }
            metadataTable = b.done();
        }
        // The selection model is transient, so it is recreated here once rowObjects is restored.
        initSelectionModel();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        HeatMapImplValue value = new HeatMapImplValue();
        super.writeReplaceClcObject(value);
        value.rowObjects = rowObjects;
        value.rowTree = rowTree;
        value.colObjects = colObjects;
        value.colTree = colTree;
        value.values = values;
        value.minValue = minValue;
        value.maxValue = maxValue;
        // The enum-keyed map is stored with string keys; restoreState turns it back into an enum
        // map with createEnumMap.
        value.metadata = EnumMapTools.createStringMap(metadata);
        // Table parts are written only when a table exists, which matches the null check in
        // restoreState.
        if (metadataTable != null) {
            value.metadataName = metadataTable.name();
            value.metadataRows = metadataTable.rows();
            value.metadataColumns = metadataTable.columns();
        }
        return value;
    }

    public boolean hasMetadata() {
        return metadataTable != null;
    }
}
