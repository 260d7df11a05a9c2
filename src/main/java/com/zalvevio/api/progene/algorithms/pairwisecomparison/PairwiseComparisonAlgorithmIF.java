package com.zalvevio.api.progene.algorithms.pairwisecomparison;

import com.zalvevio.api.free.algorithms.framework.Algorithm;

/**
 * The pairwise comparison algorithm that ProgeneAlgorithmFactory creates.
 */
public interface PairwiseComparisonAlgorithmIF extends Algorithm {
}
