/*
 * Resolvable pairing SimpleDNAComparativeStatisticsValue with SimpleReport; it is the last of the
 * eight SimpleReport resolvers ResolverRegistrator registers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.SimpleDNAComparativeStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class SimpleDNAComparativeStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return SimpleDNAComparativeStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a fresh SimpleReport on each call, identical in construction to the other seven.
        return new SimpleReport();
    }
    
    
}
