/*
 * Builds expression tags by copying a base tag and attaching the expression value, total counts
 * and unique counts under their expression-data properties. The name-based overload first makes a
 * bare tag with that name and then delegates to the tag-based one.
 */
package com.zalvevio.datatypes.bioinformatics;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;

public final class ExpressionTagCreator implements TagTools.ExpressionDataTagCreator {

    public Tag createTagWithExpressionValue(Tag base, double expressionValue, double totalCounts, double uniqueCounts) {
        return Tag.create(base).
                withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, expressionValue).
                withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, totalCounts).
                withValue(ExpressionDataTagPropertyEnum.UNIQUE_COUNTS, uniqueCounts).
                done();
    }

    public Tag createTagWithExpressionValue(String tagName, double expressionValue, double totalCounts, double uniqueCounts) {
        return createTagWithExpressionValue(Tag.create(tagName).done(), expressionValue, totalCounts, uniqueCounts);
    }
}
