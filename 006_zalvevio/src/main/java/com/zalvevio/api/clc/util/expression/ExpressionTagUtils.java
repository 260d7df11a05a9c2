/*
 * Reads a numeric expression value from a tag, preferring the total-counts column over the
 * expression-value column. Any value that ExpressionTrack reports as not set is skipped.
 */
package com.zalvevio.api.clc.util.expression;

import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;

public class ExpressionTagUtils {
    public static final ExpressionDataTagPropertyEnum COUNT_COLUMN = ExpressionDataTagPropertyEnum.TOTAL_COUNTS;
    public static final ExpressionDataTagPropertyEnum EXPRESSION_COLUMN = ExpressionDataTagPropertyEnum.EXPRESSION_VALUE;

    public static double getExpression(Tag tag) {
        return getExpression(tag, Double.NaN);
    }

    /**
     * Example: counts not set and expression value 2.5 returns 2.5; neither set returns fallback,
     * which is NaN in the one-argument form.
     */
    public static double getExpression(Tag tag, double fallback) {
        if (tag.hasValueFor(COUNT_COLUMN)) {
            // The column value must be stored as a Double, otherwise the cast throws
            // ClassCastException.
            final double value = (Double) tag.getValue(COUNT_COLUMN);

            if (!ExpressionTrack.isNotSet(value)) {
                return value;
            }
        }

        if (tag.hasValueFor(EXPRESSION_COLUMN)) {
            final double value = (Double) tag.getValue(EXPRESSION_COLUMN);

            if (!ExpressionTrack.isNotSet(value)) {
                return value;
            }
        }

        return fallback;
    }

}
