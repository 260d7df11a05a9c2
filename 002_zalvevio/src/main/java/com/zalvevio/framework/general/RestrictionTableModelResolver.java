/*
 * Resolvable pairing RestrictionTableModelValue with RestrictionMapTableModel; it is the first
 * resolver ResolverRegistrator registers, and RestrictionTableModelAltResolver returns the same
 * two types.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMapTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionTableModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class RestrictionTableModelResolver implements Resolvable {
    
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
        // A new no-argument RestrictionMapTableModel is built on every call.
        return new RestrictionMapTableModel();
    }
    
    
}
