/*
 * Turns the banded aligner into a local scorer: each filled cell is floored at zero, and after
 * each column the highest cell seen is recorded in bestScore, bestState, bestI and bestJ. Every
 * pass starts with all states free at score 0, and full traceback through align is refused.
 */
package com.zalvevio.base.algo.alignment;

public class LocalAligner extends BandedAligner implements TracebackAligner
{

	public LocalAligner(AlignmentGrid data, int minG, int horizG) {
		super(data, minG, horizG);

	}

	@Override
	protected void fillForwardColumn(int startRow, int stopRow, int col,
			int[][] prevCol, int[][] currCol, int base, boolean top) {
		super.fillForwardColumn(startRow, stopRow, col, prevCol, currCol, base, top);

        // The scan runs after the column is filled so it sees floored values.
        updateBestCell(startRow, stopRow, col, currCol);
	}

	@Override
	protected void fillBackwardColumn(int startRow, int stopRow, int col,
			int[][] prevCol, int[][] currCol, int base, boolean bottomRow) {
		super.fillBackwardColumn(startRow, stopRow, col, prevCol, currCol, base, bottomRow);

		updateBestCell(startRow, stopRow, col, currCol);
	}

	/**
	 * Compares with the shared bestScore, which findBestRow resets at its start, so the maximum
	 * spans both passes.
	 */
	private void updateBestCell(int startRow, int stopRow, int col,
			int[][] currCol) {
		for (int i = startRow; i <= stopRow; i++)
			for (int state = 0; state < getStateCount(); state++)
				if (currCol[i][state] > bestScore) {
					bestScore = currCol[i][state];
					bestState = state;
					bestI = i;
					bestJ = col;
				}
	}
    
    // Local alignment: scores never drop below zero.
    @Override
	protected void fillForwardCell(int i, int j, int[][] prevCol, int[][] currCol, int base,
			boolean hasDiagonal, boolean hasLeft, boolean hasUp) {
		super.fillForwardCell(i, j, prevCol, currCol, base, hasDiagonal, hasLeft, hasUp);
		
		// Flooring at zero lets a local alignment start afresh at any cell.
		for (int state = 0; state < getStateCount(); state++)
			if (currCol[i-base][state] < 0)
				currCol[i-base][state] = 0;
	}
    
    @Override
    protected void fillBackwardCell(int i, int j, int[][] nextCol, int[][] currCol, int base, 
    		boolean hasDiagonal, boolean hasLeft, boolean hasUp) {
		super.fillBackwardCell(i, j, nextCol, currCol, base, hasDiagonal, hasLeft, hasUp);
		
		for (int state = 0; state < getStateCount(); state++)
			if (currCol[i][state] < 0)
				currCol[i][state] = 0;
	}
    
    @Override
    public void align(int i1, int j1, int state1, int i2, int j2, int state2) {
        // Only scoring passes are supported; traceback always throws.
        throw new IllegalArgumentException("A local aligner should not be used for calculating an alignment");
    }
    
    @Override
    protected void initColumn(int state1, int[][] currCol, int offset) {
    	// state1 is ignored so any state may begin a local alignment.
    	super.initColumn(-1, currCol, offset);
	}


	@Override
	public int getAligner() {
		// Returns the column of the best cell found.
		return bestJ;
	}

}
