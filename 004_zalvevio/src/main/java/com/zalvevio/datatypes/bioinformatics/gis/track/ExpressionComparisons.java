package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * Helper for the features representing expression comparisons.
 */
public class ExpressionComparisons
{
    /**
     * The feature type for expression comparison features.
     */
    public static final String expressionComparison = "Expression Comparison";
    /**
     * The annotation key for the fold change annotation.
     */
    public static final String foldChange = "Fold change";
    
    /**
     * Create an expression comparison feature with the name and region of the given feature.
     */
    public static Feature asExpressionComparison(Feature feature)
    {
        // Only name and region are carried over. The original feature's type and annotations,
        // including any fold change, are not passed to the new feature.
        return new Feature(feature.getName(), feature.getRegion(), expressionComparison);
    }

}
