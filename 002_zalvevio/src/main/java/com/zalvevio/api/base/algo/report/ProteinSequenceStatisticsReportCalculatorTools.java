/*
 * Formats protein statistics for reports: the isoelectric point, an aliphatic-index value, and
 * counts of negative, positive and other residues. The two formatting methods borrow the caller's
 * NumberFormat, set its fraction digits for their own output and then restore the earlier
 * settings, so one formatter can serve other report cells afterwards. Inputs come from
 * FreeSequenceTools and from a DistributionCalculator filled with the sequence's symbols.
 */
package com.zalvevio.api.base.algo.report;

import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.algorithms.sequence.FreeSequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.text.NumberFormat;

public final class ProteinSequenceStatisticsReportCalculatorTools {

    private ProteinSequenceStatisticsReportCalculatorTools() {
    }

    public static String getSimpleIsoElectric(NumberFormat numberFormat, ProteinSequence sequence) {

        final int oldMin = numberFormat.getMinimumFractionDigits();
        final int oldMax = numberFormat.getMaximumFractionDigits();

        // With at least one and at most two decimals, an isoelectric point of 7 prints as 7.0 and
        // 6.456 as 6.46.
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);

        final String text = numberFormat.format(FreeSequenceTools.getIsoelectric(sequence));

        numberFormat.setMinimumFractionDigits(oldMin);
        numberFormat.setMaximumFractionDigits(oldMax);

        return text;
    }

    public static String getSimpleAliphaticIndexComposition(NumberFormat numberFormat, ProteinSequence sequence) {

        // Only the maximum is limited here, so the caller's minimum fraction digits still apply to
        // this value.
        final int oldMax = numberFormat.getMaximumFractionDigits();
        numberFormat.setMaximumFractionDigits(3);

        final Alphabet alphabet = sequence.getAlphabet();
        final DistributionCalculator distributionCalculator = new DistributionCalculator(alphabet);
        distributionCalculator.addSymbols(sequence);
        final double[] d = distributionCalculator.getDistributionFlatPrior();

        // Weights the flat-prior frequencies at indices 0, 17, 9 and 7 by 1, 2.9, 3.9 and 3.9 and
        // scales each by 100; frequencies 0.10, 0.05, 0.10 and 0.05 give 10 + 14.5 + 39 + 19.5 =
        // 83.
        final double roundedAliphaticIndexValue =
                d[0] * 100d + 2.9 * d[17] * 100d + 3.9 * d[9] * 100d + 3.9 * d[7] * 100d;
        final String text = numberFormat.format(roundedAliphaticIndexValue);

        numberFormat.setMaximumFractionDigits(oldMax);

        return text;
    }

    /**
     * @param sequence the protein sequence to get info from
     * @return array of three doubles, [0] - number of negative residues, [1] - number of positive residues, [2] - number
     *         of non-charged residues. In that order. Works with synonymized versions of the sequences in order to work
     *         with ambigous amino acids.
     */
    public static double[] getCharged(ProteinSequence sequence) {
        final Alphabet alphabet = sequence.getAlphabet();
        final DistributionCalculator distributionCalculator = new DistributionCalculator(alphabet);
        distributionCalculator.addSymbols(sequence);
        distributionCalculator.synonimize();
        final double d[] = distributionCalculator.getCounts();
        double negative = 0;
        double positive = 0;
        double other = 0;
        // The loop runs to sizeWithAmbiguous, so every counted index outside 2, 3, 8 and 14 goes
        // into the third bucket, and the three totals add up to all counts read.
        for (int i = 0; i < alphabet.sizeWithAmbiguous(); i++) {
            if (i == 2 || i == 3) {
                negative = negative + d[i];
            } else if (i == 8 || i == 14) {
                positive = positive + d[i];
            } else {
                other = other + d[i];
            }
        }

        return new double[] { negative, positive, other  };
    }

}
