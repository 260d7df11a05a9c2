/*
 * Resolvable pairing SimpleProteinStatisticsValue with SimpleReport, one of eight resolvers here
 * that share that Replaceable type.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.SimpleProteinStatisticsValue;
import com.zalvevio.data.persistence.Resolvable;

final class SimpleProteinStatisticsResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return SimpleProteinStatisticsValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // A new SimpleReport is created on each call; nothing is shared between calls.
        return new SimpleReport();
    }
    
    
}
