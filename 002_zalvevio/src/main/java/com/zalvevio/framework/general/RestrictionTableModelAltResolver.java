/*
 * Resolvable pairing RestrictionTableModelValue with RestrictionMapTableModel, the same pair
 * RestrictionTableModelResolver returns; ResolverRegistrator registers both, this one later.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionTableModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class RestrictionTableModelAltResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return RestrictionTableModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new RestrictionMapTableModel per call, built exactly as in
        // RestrictionTableModelResolver.
        return new RestrictionMapTableModel();
    }
    
    
}
