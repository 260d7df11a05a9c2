/*
 * Resolvable pairing NullModelValue with NullModel, registered between the CompoundModel and
 * SingleFrequencyModel resolvers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NullModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class NullModelResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return NullModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Every call constructs a separate NullModel with no arguments.
        return new NullModel();
    }
    
    
}
