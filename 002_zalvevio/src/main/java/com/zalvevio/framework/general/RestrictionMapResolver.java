/*
 * Resolvable pairing RestrictionMapValue with RestrictionMap, the second resolver
 * ResolverRegistrator registers.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionMap;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionMapValue;
import com.zalvevio.data.persistence.Resolvable;

final class RestrictionMapResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return RestrictionMapValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Constructs a new RestrictionMap with no arguments on every call, so returned maps are
        // never the same instance.
        return new RestrictionMap();
    }
    
    
}
