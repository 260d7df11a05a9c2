/*
 * Resolvable pairing ProtCleavageResultValue with ProtCleavageResult, registered right before its
 * table-model counterpart, ProtCleavageTableModelResolver.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.protcleavage.ProtCleavageResult;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.protcleavage.ProtCleavageResultValue;
import com.zalvevio.data.persistence.Resolvable;

final class ProtCleavageResultResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return ProtCleavageResultValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Every call constructs and returns a new ProtCleavageResult, so each caller receives its
        // own object.
        return new ProtCleavageResult();
    }
    
    
}
