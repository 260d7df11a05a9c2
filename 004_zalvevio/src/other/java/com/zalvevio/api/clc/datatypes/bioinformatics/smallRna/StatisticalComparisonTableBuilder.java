/*
 * Defines a fluent, chainable builder for statistical comparison tables. The caller sets the
 * table's name and view, then adds rows: beginRow returns an entry builder for the row's name,
 * values and annotations, and endRow returns to the table builder. Finally, finish produces the
 * table.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.smallRna;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;

public interface StatisticalComparisonTableBuilder {
    
    StatisticalComparisonTableBuilder setName(String name);
    StatisticalComparisonTableBuilder setView(ExpressionView.View view);
    
    StatisticalComparisonTableEntryBuilder beginRow();
    
    StatisticalComparisonTable finish();
    
    public interface StatisticalComparisonTableEntryBuilder {
        StatisticalComparisonTableEntryBuilder setName(String id);
        StatisticalComparisonTableEntryBuilder setMaxGroupMean(double maxGroupMean);
        StatisticalComparisonTableEntryBuilder setPValue(double pValue);
        StatisticalComparisonTableEntryBuilder setLog2FoldChange(double log2FoldChange);
        StatisticalComparisonTableEntryBuilder addAnnotation(ClcKeyValue annotation);
        
        StatisticalComparisonTableBuilder endRow();
    }
}
