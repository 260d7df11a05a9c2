/*
 * Joins a statistical comparison with table and plot views in one type, so one object serves all
 * three uses.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTableModel;

public interface PlotableStatisticalComparison extends StatisticalComparison, Tabular, Plotable {
    /**
     * The return type is narrowed from a supertype's declaration, so callers get the comparison
     * table model without a cast.
     */
    @Override
    StatisticalComparisonTableModel getTableModel();
}
