/*
 * Resolvable pairing RestrictionSearchResultValue with RestrictionSearchResult so
 * ResolverRegistrator can register the pair with the global resolver.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.RestrictionSearchResult;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.restriction.RestrictionSearchResultValue;
import com.zalvevio.data.persistence.Resolvable;

final class RestrictionSearchResultResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return RestrictionSearchResultValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Each call creates a distinct RestrictionSearchResult; no instance is cached inside the
        // resolver.
        return new RestrictionSearchResult();
    }
    
    
}
