/*
 * Resolvable pairing FeaturesBlockValue with FeatureBlock; unlike most resolvers here, its
 * Replaceable needs a constructor argument.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureBlock;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.FeaturesBlockValue;
import com.zalvevio.data.persistence.Resolvable;

final class FeaturesBlockResolver implements Resolvable {
    
    /**
     * Returns class of associated ValueObject
     */
    @Override
    public Class<?> getValueObjectClass() {
        return FeaturesBlockValue.class;
    }
    
    /**
     * Returns Replaceable
     */
    @Override
    public Replaceable getReplaceable() {
        // Each call builds a new FeatureBlock from the same fixed string literal, so every
        // returned block receives an identical argument.
        return new FeatureBlock("resolverId");
    }
    
    
}
