package com.zalvevio.base.algo.alignment;

/**
 * View for the Forward DP of the alignment algorithm
 */
public interface ForwardDpView extends AlignmentAlgorithm {
}
