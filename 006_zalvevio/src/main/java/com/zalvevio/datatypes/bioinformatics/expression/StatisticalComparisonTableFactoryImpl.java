/*
 * Supplies the concrete table builder for statistical comparisons, so callers of the abstract
 * factory get an implementation without depending on it directly.
 */
package com.zalvevio.datatypes.bioinformatics.expression;

import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTableFactory;
import com.zalvevio.base.algo.rnaseq.StatisticalComparisonTableBuilderImpl;

public class StatisticalComparisonTableFactoryImpl extends StatisticalComparisonTableFactory {

    /**
     * Factory method for StatisticalComparisonTable builders.
     *
     * @return A new StatisticalComparisonTableBuilder
     */
    @Override
	public StatisticalComparisonTableBuilder createStatisticalComparisonTable() {
        // Returns a new builder on every call, so no builder state is shared between callers.
        return new StatisticalComparisonTableBuilderImpl();
    }

}
