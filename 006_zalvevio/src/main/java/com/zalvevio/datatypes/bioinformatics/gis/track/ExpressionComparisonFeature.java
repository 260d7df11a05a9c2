/*
 * Builds an expression comparison feature for a gene, copying only the gene's name and region
 * under the fixed FEATURE_TYPE; no values are set on it.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class ExpressionComparisonFeature {

    public static final String FEATURE_TYPE = "Expression Comparison";
    public static final String FOLD_CHANGE_VALUE_KEY = "Fold change";

    public static Feature createFeature(final Feature gene) {
        return new Feature(gene.getName(), gene.getRegion(), FEATURE_TYPE);
    }
}
