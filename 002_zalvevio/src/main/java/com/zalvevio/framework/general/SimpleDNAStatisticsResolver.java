/*
 * Resolvable pairing SimpleDNAStatisticsValue with SimpleReport, registered right after
 * DNAStatisticsResolver by ResolverRegistrator.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.SimpleDNAStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class SimpleDNAStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return SimpleDNAStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Builds a separate SimpleReport per call; the value class returned above is what sets
        // this resolver apart.
        return new SimpleReport();
    }
    
    
}
