/*
 * Alignment algorithm that can also compute a single integer total.
 */
package com.zalvevio.base.algo.alignment;

public interface ScoreTotalProvider extends AlignmentAlgorithm
{

public abstract int computeTotal();
}
