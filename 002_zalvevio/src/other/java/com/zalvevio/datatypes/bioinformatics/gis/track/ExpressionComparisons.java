/*
 * Holds label constants for expression comparisons and builds a new feature with the given
 * feature's name and region under the expression comparison type.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public class ExpressionComparisons {

    public static final String EXPRESSION_COMPARISON = "Expression Comparison";

    public static final String FOLD_CHANGE = "Fold change";


    public static Feature createExpressionComparison(Feature feature) {
        return new Feature(feature.getName(), feature.getRegion(), EXPRESSION_COMPARISON);
    }
}
