/*
 * Computes four extinction coefficient values for a protein sequence from its symbol counts and
 * mass, and increments a shared drawing-node call counter when the static flag is on.
 */
package com.zalvevio.api.clc.util.bioinformatics;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.clc.graphics.framework.AbstractDrawingNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;

public class ProteinStatisticTools {
    public static double[] getExtinctionCoeff(ProteinSequence proteinSequence) {
        // The flag is read once on entry, so a change during the call does not affect the
        // counting.
        boolean counting = countingEnabled;
        DistributionCalculator distributionCalculator = new DistributionCalculator(proteinSequence.getAlphabet());
        distributionCalculator.addSymbols(proteinSequence);
        distributionCalculator.synonimize();
        double[] counts = distributionCalculator.getCounts();
        double mass = SequenceTools.getMass(proteinSequence);
        // Counts 2, 1 and 4 at indices 19, 18 and 1 give 2560 + 5690 + 240 = 8490.
        double extinctionCoeff = counts[19] * 1280.0 + counts[18] * 5690.0 + counts[1] / 2.0 * 120.0;
        double reducedExtinctionCoeff = counts[19] * 1280.0 + counts[18] * 5690.0;
        // Coefficients with and without the counts[1] term, each absolute and per unit mass
        double[] result = new double[]{extinctionCoeff, extinctionCoeff / mass, reducedExtinctionCoeff, reducedExtinctionCoeff / mass};
        // A mass of zero makes the per-mass entries infinite or NaN.
        if (counting) {
            ++AbstractDrawingNode.callCount;
        }
        return result;
    }

    /**
     * Off by default.
     */
    public static boolean countingEnabled = false;
}
