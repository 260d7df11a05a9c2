package com.zalvevio.api.progene.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.progene.algorithms.pairwisecomparison.PairwiseComparisonAlgorithmIF;

/**
 * The Interface ProgeneAlgorithmFactory.
 */
public interface ProgeneAlgorithmFactory {

    /**
     * Creates the pairwise comparison algorithm.
     *
     * @param manager the manager
     * @return the pairwise comparison algorithm IF
     */
    public PairwiseComparisonAlgorithmIF createPairwiseComparisonAlgorithm(final WorkbenchManager manager);
}
