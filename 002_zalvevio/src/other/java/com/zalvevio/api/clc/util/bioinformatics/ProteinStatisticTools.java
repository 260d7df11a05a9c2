package com.zalvevio.api.clc.util.bioinformatics;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.DistributionCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;

/**
 * Tools for analysis of protein structure prediction.
 */
public class ProteinStatisticTools {
  /**
   * Returns an array containing the different types of extinction coefficient measures for the
   * ProteinSequence.
   * 
   * @param seq the sequence
   * @return the double[] array with this structure:
   * <ul>
   * <li><code>[0]</code>: Extinction coefficient (M&#185;cm&#185;) (at 280 nm) assuming all pairs
   * of Cys residues form cystines
   * <li><code>[1]</code>: The same mathematics as above, just divided by the mass of the chain =
   * E0.1% (dimensionless)
   * <li><code>[2]</code>: Extinction coefficient (at 280 nm) with no Cys residues assumed to be
   * disulfide bonded (M&#185;cm&#185;)
   * <li><code>[3]</code>: The same mathematics as above, just divided by the mass of the chain =
   * E0.1% (dimensionless)
   * </ul>
   */
  public static double[] getExtinctionCoeff(ProteinSequence seq) {
    // Counts are read by fixed index, so the result depends on the symbol order of the sequence's
    // alphabet; reordering that alphabet silently changes every value.
    DistributionCalculator dc = new DistributionCalculator(seq.getAlphabet());
    dc.addSymbols(seq);
    dc.synonimize();
    double[] dc_counts = dc.getCounts();
    double mass = SequenceTools.getSingleStrandedMass(seq);
    double cystine = dc_counts[19] * 1280;
    // Division is in double, so an odd count at index 1 adds a half: 3 gives 1.5 * 120 = 180. With
    // counts 2, 3, 4 at 19, 18, 1: 2560 + 17070 + 240 = 19870.
    double extinction_cysteineAsCystine = cystine + dc_counts[18] * 5690 + 120 * (dc_counts[1] / 2);
    double extinction_cysteineAsCysteine = cystine + dc_counts[18] * 5690;
    // A zero mass gives infinite or NaN E0.1% entries rather than an exception.
    return new double[] { extinction_cysteineAsCystine,
        extinction_cysteineAsCystine / mass, /* E0.1% */
        extinction_cysteineAsCysteine, extinction_cysteineAsCysteine / mass /* E0.1% */};
  }
}
