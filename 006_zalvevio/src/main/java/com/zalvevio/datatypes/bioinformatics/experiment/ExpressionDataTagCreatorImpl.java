/*
 * Builds expression-data tags by starting from a prototype tag, or from a new tag made from just a
 * name, and setting its expression value, total counts and unique counts.
 */
package com.zalvevio.datatypes.bioinformatics.experiment;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagTools;

public final class ExpressionDataTagCreatorImpl implements
        TagTools.ExpressionDataTagCreator {


    /**
     * {@inheritDoc}
     */
    @Override
	public Tag createTagWithExpressionValue(final Tag prototype, final double value, final double totalCounts,
            final double uniqueCounts) {
        // Starts a builder from the prototype and chains the three withValue calls before done()
        // produces the finished Tag.
        return Tag.create(prototype).withValue(ExpressionDataTagPropertyEnum.EXPRESSION_VALUE, value)
                .withValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, totalCounts)
                .withValue(ExpressionDataTagPropertyEnum.UNIQUE_COUNTS, uniqueCounts).done();
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public Tag createTagWithExpressionValue(final String name, final double value, final double totalCounts,
            final double uniqueCounts) {
        // Turns the name into a bare tag first and then reuses the prototype overload, so both
        // paths set the same three properties.
        return createTagWithExpressionValue(Tag.create(name).done(), value, totalCounts, uniqueCounts);
    }


}
