/*
 * Holds the serializable fields of a heat map as plain public fields. These are the row and column
 * objects, each with an int array for its tree, the grid of values with its minimum and maximum,
 * and the metadata as a name, a string map, rows and columns.
 */
package com.zalvevio.plugins.microarray.object.value;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.util.List;
import java.util.Map;

/**
 * Saved state of HeatMapImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class HeatMapImplValue extends CLCObjectImplValue {

    /**
     * Java serialization rejects a stream whose class carries a different serialVersionUID, so
     * changing this makes saved heat maps unreadable.
     */
    private static final long serialVersionUID = 1L;

    public List<Object> rowObjects;
    public int[] rowTree;
    public List<Object> colObjects;
    public int[] colTree;
    public double[][] values;
    public double minValue;
    public double maxValue;
    public Map<String, String> metadata;
    public String metadataName;
    public List<MetadataRow> metadataRows;
    public List<MetadataColumn<?>> metadataColumns;
}
