/*
 * Computes protein extinction coefficients at 280 nm from residue counts. getExtinctionCoeff
 * tallies a sequence's symbols with a DistributionCalculator, weights the tyrosine, tryptophan and
 * cysteine counts by the per-residue values of the chosen ExtinctionCoeff, and divides by the
 * single-stranded mass from SequenceTools; the one-argument overload uses GILL_ET_AL.
 */
package com.zalvevio.api.clc.util.bioinformatics;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;

public class ProteinStatisticTools {


    /**
     * Each constant holds molar coefficients per tyrosine, tryptophan and cysteine residue, and
     * toString returns its display name.
     */
    public enum ExtinctionCoeff implements Named
    {
        GILL_ET_AL("Gill et al.",1280,5690,120),
        PACE_ET_AL("Pace et al.", 1490, 5500, 125);

        private final String name;
        private final double tyr;
        private final double trp;
        private final double cys;

        ExtinctionCoeff(String name, double tyr, double trp, double cys)
        {
            this.name = name;
            this.tyr = tyr;
            this.trp = trp;
            this.cys = cys;
        }

        public double getCys() {
            return cys;
        }

        public double getTrp() {
            return trp;
        }

        public double getTyr() {
            return tyr;
        }

        public String getName() {
            return name;
        }

        public String toString()
        {
            return name;
        }
    }

    public static double[] getExtinctionCoeff(BasicSequence seq)
    {
        return getExtinctionCoeff(seq, ExtinctionCoeff.GILL_ET_AL);
    }

    public static double[] getExtinctionCoeff(BasicSequence seq, ExtinctionCoeff coeff)
    {


        DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
        dc.addSymbols(seq);
        dc.synonimize();
        // Counts are indexed by alphabet position; below, index 19 is weighted with the tyrosine
        // value, 18 with tryptophan and 1 with cysteine.
        double counts[] = dc.getCounts();
        double weight = SequenceTools.getSingleStrandedMass(seq);
        // cystines count as pairs of cysteines in the non-reduced form
        double extinAt280nmNonReduced = counts[19] * coeff.getTyr() + counts[18] * coeff.getTrp() + (counts[1]/2.0) * coeff.getCys();
        // Example with GILL_ET_AL, 2 Tyr, 1 Trp and 4 Cys: non-reduced is 2*1280 + 5690 +
        // (4/2)*120 = 8490, and reduced drops the cysteine term to give 8250.
        double extinAt280nmReduced = counts[19] * coeff.getTyr() + counts[18] *coeff.getTrp();

        double abs290nmNonReduced = extinAt280nmNonReduced / weight;
        double abs290nmReduced =  extinAt280nmReduced / weight;

        // Callers read results by position: non-reduced coefficient, non-reduced divided by mass,
        // reduced coefficient, reduced divided by mass.
        double resultSet[] = new double[4];

        resultSet[0] = extinAt280nmNonReduced;
        resultSet[1] = abs290nmNonReduced;
        resultSet[2] = extinAt280nmReduced;
        resultSet[3] = abs290nmReduced;
        return resultSet;

    }
}
