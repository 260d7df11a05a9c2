package com.zalvevio.base.algo.alignment.pairwise.local;

import com.zalvevio.base.algo.alignment.pairwise.fast.LowLevelAligner;

/**
 * Implementations in this package treat both start and end bounds as inclusive and return the best
 * cell score. After either pass, getOptimalX and getOptimalY point at that cell.
 */
public interface LowLevelLocalAligner extends LowLevelAligner {
	/**
	 * Calculate the scores needed for the forward alignment.
	 * Optimal location can be read by getOptimalX and getOptimalY
	 */
	public int calulateForward(int startX, int startY, int endX, int endY);
	
	/**
	 * Calculate the scores needed for the backward alignment.
	 */
	public int calulateBackward(int startX, int startY, int endX, int endY);
	
	/**
	 * Get the x coordinate of the location with the optimal match (use after calulateForward)
	 */
	public int getOptimalX();
	
	/**
	 * Get the y coordinate of the location with the optimal match (use after calulateForward)
	 */
	public int getOptimalY();
}
