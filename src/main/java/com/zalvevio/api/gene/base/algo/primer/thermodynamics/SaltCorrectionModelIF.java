package com.zalvevio.api.gene.base.algo.primer.thermodynamics;

/**
 * A salt correction applied to a table of entropies.
 */
public interface SaltCorrectionModelIF {

    /**
     * @return a new table holding the corrected entropies; the given table is left as it is
     */
    double[][] makeSaltCorrection(double[][] entropies);

    boolean equals(SaltCorrectionModelIF saltModel);
}
