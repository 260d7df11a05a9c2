/*
 * Resolvable pairing CompoundModelValue with CompoundModel; ResolverRegistrator creates one
 * instance and registers it with the global resolver when that class is initialized.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.CompoundModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class CompoundModelResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return CompoundModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Each call returns a newly constructed, no-argument CompoundModel.
        return new CompoundModel();
    }
    
    
}
