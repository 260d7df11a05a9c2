/*
 * Factory for the pairwise comparison and motif search algorithms; each method takes the workbench
 * manager the new algorithm is created for.
 */
package com.zalvevio.api.progene.algorithms;

import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.progene.algorithms.pairwisecomparison.PairwiseComparisonAlgorithmIF;

public interface ProgeneAlgorithmFactory {
    PairwiseComparisonAlgorithmIF createPairwiseComparisonAlgorithm(WorkbenchManager manager);
    MotifSearchAlgorithmIF createMotifSearchAlgorithm(WorkbenchManager manager);
}
