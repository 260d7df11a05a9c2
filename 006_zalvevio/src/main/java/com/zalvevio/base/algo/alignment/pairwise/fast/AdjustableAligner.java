/*
 * Declares no members of its own; it only extends LowLevelAligner.
 */
package com.zalvevio.base.algo.alignment.pairwise.fast;

public interface AdjustableAligner extends LowLevelAligner {

}
