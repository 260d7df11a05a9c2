/*
 * Resolvable pairing PatternHmmValue with PatternHmmObject, the last of the three Hmm resolvers
 * ResolverRegistrator registers in a row.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.hmm.PatternHmmObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.hmm.PatternHmmValue;
import com.zalvevio.data.persistence.Resolvable;

final class PatternHmmResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return PatternHmmValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a fresh PatternHmmObject each time, keeping nothing between calls.
        return new PatternHmmObject();
    }
    
    
}
