/*
 * Adds local scans that return the best cell score and report the row and column where that
 * maximum lies.
 */
package com.zalvevio.base.algo.alignment;

public interface LocalAlignmentAlgorithm extends AlignmentAlgorithm
{
	public abstract int scanForward(int i, int j, int k, int l);

	public abstract int scanBackward(int i, int j, int k, int l);
	
	public abstract int getMaxRow();
	
	public abstract int getMaxColumn();
}
