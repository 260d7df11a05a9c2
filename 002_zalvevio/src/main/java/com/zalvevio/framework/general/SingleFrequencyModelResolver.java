/*
 * Resolvable pairing SingleFrequencyModelValue with SingleFrequencyModel, registered after the
 * CompoundModel and NullModel resolvers and before the three Hmm resolvers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.SingleFrequencyModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class SingleFrequencyModelResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return SingleFrequencyModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Each call constructs a distinct SingleFrequencyModel with no arguments.
        return new SingleFrequencyModel();
    }
    
    
}
