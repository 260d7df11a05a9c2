/*
 * Resolvable pairing NewHmmValue with NewHmm, the first of the three Hmm resolvers
 * ResolverRegistrator registers in a row.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmValue;
import com.zalvevio.data.persistence.Resolvable;

final class NewHmmResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return NewHmmValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // A new NewHmm is constructed per call, so no two callers receive the same instance.
        return new NewHmm();
    }
    
    
}
