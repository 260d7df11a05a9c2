/*
 * Resolvable pairing ProtCleavageTableModelValue with ProtCleavageTableModel; ResolverRegistrator
 * registers it directly after ProtCleavageResultResolver.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageTableModelValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProtCleavageTableModelResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return ProtCleavageTableModelValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // A new ProtCleavageTableModel is created on each call with no arguments; nothing is kept
        // between calls.
        return new ProtCleavageTableModel();
    }
    
    
}
