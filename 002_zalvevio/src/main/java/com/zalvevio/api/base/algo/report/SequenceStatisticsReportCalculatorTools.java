package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.text.NumberFormat;

/**
 * Methods for use internally in the sequence statistics calculators.
 */
public final class SequenceStatisticsReportCalculatorTools {
    private SequenceStatisticsReportCalculatorTools() {
    }

    /**
     * Takes the format first, while getDoubleStrandedWeightString takes it second.
     */
    public static final String getSingleStrandedWeightString(final NumberFormat numberFormat,
                                                             final Sequence sequence) {
        final double singleStranded = SequenceTools.getSingleStrandedMass(sequence);
        return formatWeight(singleStranded, numberFormat);
    }

    /**
     * Formats the double stranded mass of the sequence.
     * 
     * @param sequence
     *            Sequence to measure mass of.
     * @param numberFormat
     *            a NumberFormat used to format the number
     * @return the mass as a string.
     */
    public static final String getDoubleStrandedWeightString(final Sequence sequence, final NumberFormat numberFormat) {
        final double doubleStranded = SequenceTools.getDoubleStrandedMass(sequence);
        return formatWeight(doubleStranded, numberFormat);
    }

    /**
     * Takes a value in Daltons and jumps up to division by 1000 when the mass exceeds 10kDa
     * and up to MDa when it exceeds 10MDa. The format
     * can be tweaked externally.
     */
    private static final String formatWeight(final double weight, final NumberFormat numberFormat) {
        final String weightString;

        final int oldMin = numberFormat.getMinimumFractionDigits();
        final int oldMax = numberFormat.getMaximumFractionDigits();

        // Digits are forced to 0..3 only for this call and restored afterwards.
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(0);
        // Both limits are strict. 10,000 Da stays "10000 Da" (grouping as the format sets), 10,001
        // Da becomes "10.001 kDa", and 25,000,000 Da becomes "25 MDa". Values up to 10 MDa are
        // shown in kDa, so up to 10000 kDa.
        if (weight > 10000000) {
            weightString = numberFormat.format(weight / 1000000) + " MDa";
        }

        else if (weight > 10000) {
            weightString = numberFormat.format(weight / 1000) + " kDa";
        } else {
            weightString = numberFormat.format(weight) + " Da";
        }
        numberFormat.setMinimumFractionDigits(oldMin);
        numberFormat.setMaximumFractionDigits(oldMax);
        return weightString;
    }
}
