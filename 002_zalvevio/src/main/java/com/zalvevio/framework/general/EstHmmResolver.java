/*
 * Resolvable pairing EstHmmValue with EstHmmObject, the second of the three Hmm resolvers
 * ResolverRegistrator registers one after another.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.hmm.EstHmmObject;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.hmm.EstHmmValue;
import com.zalvevio.data.persistence.Resolvable;

final class EstHmmResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return EstHmmValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Creates a new EstHmmObject on every call rather than reusing one.
        return new EstHmmObject();
    }
    
    
}
