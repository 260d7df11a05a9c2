package com.zalvevio.api.clc.base.algo.report;

import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.algorithms.sequence.FreeSequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.text.NumberFormat;

/**
 * Utility methods for handling protein sequence data in reports.
 * Mainly used to calculate functions one wouldn't normally associate with protein raw data,
 * like e.g. isoelectric point, total charge etc.
 */
public final class ProteinSequenceStatisticsReportCalculatorTools {
    private ProteinSequenceStatisticsReportCalculatorTools() {}

    /**
     * Formats the isoelectric point of the sequence with one to two fraction digits.
     *
     * @param nf       to format the pI number
     * @param sequence for which to calculate the pI
     * @return a String representation of the pI numer.
     */
    public static String getSimpleIsoElectric(NumberFormat nf, ProteinSequence sequence) {
        // The caller's formatter is changed temporarily, and its fraction-digit settings are put
        // back before returning.
        final int minFracDig = nf.getMinimumFractionDigits();
        final int maxFracDig = nf.getMaximumFractionDigits();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(2);
        String isoelectric = nf.format(FreeSequenceTools.getIsoelectric(sequence));
        nf.setMinimumFractionDigits(minFracDig);
        nf.setMaximumFractionDigits(maxFracDig);
        return isoelectric;
    }

    /**
     * Calculates the Aliphatic Index of the given Sequence:
     * Aliphatic Index = 100 x (A + 2.9 x V + 3.9 x (I + L)), with A, V, I and L as fractions.
     *
     * @param nf  to format the number
     * @param seq for which to calculate the index
     * @return a String representing the number
     */
    public static String getSimpleAliphaticIndexComposition(NumberFormat nf, ProteinSequence seq) {
        int maxFractionDigits = nf.getMaximumFractionDigits();
        nf.setMaximumFractionDigits(3);
        Alphabet alpha = seq.getAlphabet();
        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        // The fixed indices below assume the alphabet lists the 20 residues in the order of
        // AminoAcidBackgroundDistributions.getAaNames. Each distribution value is multiplied by
        // 100 in the formula.
        double[] count = dc.getDistributionFlatPrior();

        // indices: 0 = A, 17 = V, 9 = L, 7 = I
        String aliphaticIndex = nf.format(
                count[0] * 100 +
                        2.9 * count[17] * 100 +
                        3.9 * count[9] * 100 +
                        3.9 * count[7] * 100
                );
        nf.setMaximumFractionDigits(maxFractionDigits);
        return aliphaticIndex;
    }

    /**
     * Counts the negatively charged, positively charged and remaining residues of the sequence,
     * after the ambiguity symbols have been resolved to their synonyms.
     *
     * @param seq The sequence to test
     * @return the counts as {negatively charged, positively charged, others}
     */
    public static double[] getCharged(ProteinSequence seq) {
        Alphabet alpha = seq.getAlphabet();
        DistributionCalculator dc = new DistributionCalculator(alpha);
        dc.addSymbols(seq);
        // Ambiguity symbols are resolved before the counts are read. The loop still runs over
        // every index, ambiguous ones included, and whatever those hold is added to others.
        dc.synonimize();
        double[] counts = dc.getCounts();

        double positivelyCharged = 0;
        double negativelyCharged = 0;
        double others = 0;
        // Calculate charges
        for (int i = 0; i < alpha.sizeWithAmbiguous(); i++) {
            // Indices follow the getAaNames order: 2 Asp, 3 Glu, 8 Lys, 14 Arg.
            if ((i == 2) || (i == 3)) // D or E
                negativelyCharged += counts[i];
            else if ((i == 8) || (i == 14)) // K or R
                positivelyCharged += counts[i];
            else
                others += counts[i];
        }
        // These are raw counts, not fractions, ordered {negative, positive, others}.
        return new double[]{negativelyCharged, positivelyCharged, others};
    }
}
