/*
 * Names each expression feature after its reference feature and offers no reverse lookup, so one
 * shared instance serves all callers.
 */
package com.zalvevio.genomics.base.algo.expression.naming;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class DefaultExpressionFeatureNamingStrategy implements ExpressionFeatureNamingStrategy {
    public static final ExpressionFeatureNamingStrategy DEFAULT_INSTANCE = new DefaultExpressionFeatureNamingStrategy();

    @Override
    public String getNameForExpressionFeature(Feature referenceFeature) {
        return referenceFeature.getName();
    }

    @Override
    public Feature tryGetReferenceFeatureByNameForExpressionFeature(String name){
        // Names can never be resolved back here, so callers always get null.
        return null;
    }
}
