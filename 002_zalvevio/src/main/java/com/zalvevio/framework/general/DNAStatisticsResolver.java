/*
 * Resolvable pairing DNAStatisticsValue with SimpleReport; only getValueObjectClass differs from
 * the other SimpleReport resolvers, so the value class is what tells them apart.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.DNAStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class DNAStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return DNAStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // New no-argument SimpleReport per call.
        return new SimpleReport();
    }
    
    
}
