/*
 * Builds expression-data tags. The name overload turns the name into a bare tag and passes it to
 * the tag overload. The tag overload starts a builder from the given tag and sets the expression
 * value, total counts and unique counts on it.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.ExpressionDataTagProperty;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;

public final class ExpressionDataTagCreatorImpl implements TagTools.ExpressionDataTagCreator {
    public Tag createTagWithExpressionValue(Tag tag, double expressionValue, double totalCounts, double uniqueCounts) {
        return Tag.create(tag)
            .withValue(ExpressionDataTagProperty.EXPRESSION_VALUE, expressionValue)
            .withValue(ExpressionDataTagProperty.TOTAL_COUNTS, totalCounts)
            .withValue(ExpressionDataTagProperty.UNIQUE_COUNTS, uniqueCounts)
            .done();
    }

    public Tag createTagWithExpressionValue(String name, double expressionValue, double totalCounts, double uniqueCounts) {
        // Finishing an empty tag first lets both overloads share one code path for setting the
        // three values.
        return createTagWithExpressionValue(Tag.create(name).done(), expressionValue, totalCounts, uniqueCounts);
    }
}
