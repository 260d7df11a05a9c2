/*
 * Resolvable pairing RestrictionFragmentTableModelValue with RestrictionFragmentTableModel, one of
 * six resolvers here for the sequencecutter Replaceable types.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionFragmentTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionFragmentTableModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class RestrictionFragmentTableModelResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return RestrictionFragmentTableModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // A fresh RestrictionFragmentTableModel is constructed on each call; the resolver keeps no
        // reference to it.
        return new RestrictionFragmentTableModel();
    }
    
    
}
