package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.text.NumberFormat;

/**
 * Utility methods for handling any type of sequence in reports.
 */
public final class SequenceStatisticsReportCalculatorTools {
    private SequenceStatisticsReportCalculatorTools() {}


    /**
     * The input sequence will be treated as single-stranded as formatting as described
     * below in {@link #formatWeight}.
     *
     * @param nf  to format the weight
     * @param seq the Sequence to calculate mass of.
     * @return The formatted mass of the sequence.
     */
    public static final String getSingleStrandedWeightString(NumberFormat nf, Sequence seq) {
        // Takes the formatter first, unlike getDoubleStrandedWeightString.
        double mass = SequenceTools.getSingleStrandedMass(seq);
        return formatWeight(mass, nf);
    }

    /**
     * The input sequence will be treated as double-stranded as formatting as described
     * below in {@link #formatWeight}.
     *
     * @param seq the Sequence to calculate mass of.
     * @param nf  to format the weight with.
     * @return The formatted mass of the sequence.
     */
    public static final String getDoubleStrandedWeightString(Sequence seq, NumberFormat nf) {
        double mass = SequenceTools.getDoubleStrandedMass(seq);
        return formatWeight(mass, nf);
    }


    /**
     * The unit thresholds are strict: exactly 10000 stays in Da, 12345 gives 12.345 kDa, 10000000
     * stays in kDa and 25000000 gives 25 MDa. The number is shown with zero to three fraction
     * digits, and the caller's digit settings are restored afterwards.
     */
    private static final String formatWeight(double mass, NumberFormat nf) {
        String res;

        int minFracDigs = nf.getMinimumFractionDigits();
        int maxFracDigs = nf.getMaximumFractionDigits();
        nf.setMaximumFractionDigits(3);
        nf.setMinimumFractionDigits(0);

        if (mass > 10000000) { // >10MDa -> MDa
            mass /= 1000000;
            res = nf.format(mass) + " MDa";

        } else if (mass > 10000) { // >10kDa -> kDa
            mass /= 1000;
            res = nf.format(mass) + " kDa";
        } else {
            res = nf.format(mass) + " Da";
        }

        nf.setMinimumFractionDigits(minFracDigs);
        nf.setMaximumFractionDigits(maxFracDigs);
        return res;
    } // formatWeight
}
