/*
 * Resolvable pairing ProteinStatisticsValue with SimpleReport; ResolverRegistrator registers it
 * first among the eight SimpleReport resolvers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.ProteinStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProteinStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return ProteinStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a separate SimpleReport on each call; only the value class above tells this
        // resolver apart from the others.
        return new SimpleReport();
    }
    
    
}
