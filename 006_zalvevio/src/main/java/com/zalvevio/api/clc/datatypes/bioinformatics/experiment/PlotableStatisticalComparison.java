package com.zalvevio.api.clc.datatypes.bioinformatics.experiment;

import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparisonTableModel;

/**
 * A pairwise-comparing statistical comparison.
 */
public interface PlotableStatisticalComparison extends StatisticalComparison, Tabular, Plotable {

    /**
     * Returns the more specific model type; implementers provide only this.
     */
    StatisticalComparisonTableModel getTableModel_2();

    @Override
    default ClcTableModel getTableModel() {
        // Delegates, so getTableModel and getTableModel_2 always return the same model.
        return getTableModel_2();
    }
}
