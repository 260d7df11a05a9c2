package com.zalvevio.data.bioinformatics.graph;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.data.AbstractValue;
import java.util.List;

/**
 * Saved state of LineGraph: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GraphDataValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public List<DataSeries> data;
    public boolean drawDiscrete;
    public boolean isHistogram;
    public String title;
}
