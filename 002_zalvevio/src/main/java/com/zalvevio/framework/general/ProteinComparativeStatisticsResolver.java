/*
 * Resolvable pairing ProteinComparativeStatisticsValue with SimpleReport, one of eight resolvers
 * here whose Replaceable is a SimpleReport.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.ProteinComparativeStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinComparativeStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return ProteinComparativeStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Builds a new SimpleReport each call, the same way the other statistics resolvers do.
        return new SimpleReport();
    }
    
    
}
