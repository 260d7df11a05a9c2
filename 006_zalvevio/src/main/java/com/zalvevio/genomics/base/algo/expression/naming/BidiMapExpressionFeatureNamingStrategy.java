/*
 * Names expression features through a bidirectional map from name to reference feature, falling
 * back to the feature's own name when the map has no key for it. Reverse lookup uses the same map,
 * so only mapped names resolve to a feature and any other name gives null.
 */
package com.zalvevio.genomics.base.algo.expression.naming;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import org.apache.commons.collections4.BidiMap;

public class BidiMapExpressionFeatureNamingStrategy implements ExpressionFeatureNamingStrategy{

    private final BidiMap<String, Feature> nameToFeature;

    public BidiMapExpressionFeatureNamingStrategy(BidiMap<String, Feature> nameToFeature) {
        this.nameToFeature = nameToFeature;
    }

    @Override
    public String getNameForExpressionFeature(Feature referenceFeature) {
        String explicitName = nameToFeature.getKey(referenceFeature);
        if (explicitName != null) {
            return explicitName;
        } else {
            // No explicit name in the map - fall back to the name of the feature itself
            return referenceFeature.getName();
        }
    }

    @Override
    public Feature tryGetReferenceFeatureByNameForExpressionFeature(String name) {
        return nameToFeature.get(name);
    }
}
