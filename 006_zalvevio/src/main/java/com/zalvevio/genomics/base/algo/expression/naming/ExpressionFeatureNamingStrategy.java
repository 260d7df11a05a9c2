package com.zalvevio.genomics.base.algo.expression.naming;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Maps reference features to expression feature names, and where possible back again. Callers must
 * accept null from the reverse lookup.
 */
public interface ExpressionFeatureNamingStrategy {


    /**
     * Returns the name under which expression features for the given reference feature will be named.
     * @param referenceFeature the "origin" reference feature
     * for the feature which is to be added to the expression track.
     * @return the name to be used for naming the newly added feature.
     */
    String getNameForExpressionFeature(Feature referenceFeature);

    /**
     * Returns a reference feature (if possible) from the name of an expression feature
     * @param name the name of the expression feature
     * @return the Feature which corresponds to this name, or null
     */
    Feature tryGetReferenceFeatureByNameForExpressionFeature(String name);
}
