/*
 * Low-level aligner that also reports the y coordinate of its best-scoring cell.
 */
package com.zalvevio.base.algo.alignment.pairwise.nice;

import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;

public interface LowLevelLocalAligner extends LowLevelAligner {
	public int getOptimalYCoordinate();
}
