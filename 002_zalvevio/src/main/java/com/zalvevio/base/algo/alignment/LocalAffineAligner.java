/*
 * Local affine-gap scoring that reuses the global aligner's column buffers, state layout and row
 * bands. scanForward and scanBackward sweep column by column, alternating dpCurrent and dpPrevious
 * as source and target. After each column they scan its allowed rows for the highest state-0
 * value, recording it in bestScore, maxRow and maxColumn. Unlike the global fills, every state
 * here is floored at zero, so a path can start in any cell.
 */
package com.zalvevio.base.algo.alignment;

public class LocalAffineAligner extends AffineGapAligner2
    implements LocalAlignmentAlgorithm
{
	public LocalAffineAligner(AlignmentScorer alignmentscorer, int i, int j)
	{
		super(alignmentscorer, i, j);
	}
	
	@Override
	public int scanForward(int i, int j, int k, int l)
	{
		// Column j starts at zero in every state, so a local path may begin in any row of it.
		clearRow(i, k, j, dpCurrent);
		bestScore = Integer.MIN_VALUE;
		scanForwardRow(i, k, j, dpCurrent);
		// Each iteration fills two columns with the buffers swapped; the inner check stops after
		// an odd count. Example: j=0, l=3 fills column 1 into dpPrevious, 2 into dpCurrent and 3
		// into dpPrevious.
		for(int i1 = j + 1; i1 <= l; i1++)
		{
			fillLocalForward(i, k, i1, dpCurrent, dpPrevious);
			scanForwardRow(i, k, i1, dpPrevious);
			if(++i1 > l)
				return bestScore;
			fillLocalForward(i, k, i1, dpPrevious, dpCurrent);
			scanForwardRow(i, k, i1, dpCurrent);
		}
		
		return bestScore;
	}
	
	/**
	 * Rows are scanned top to bottom after clamping to the band of column k, and strict > keeps
	 * the earliest row and column on ties.
	 */
	protected void scanForwardRow(int i, int j, int k, int ai[][])
	{
		if(rangeStart != null && i < rangeStart[k])
			i = rangeStart[k];
		if(rangeEnd != null && rangeEnd[k] < j)
			j = rangeEnd[k];
		for(int l = i; l <= j; l++)
			if(ai[l][0] > bestScore)
			{
				bestScore = ai[l][0];
				maxRow = l;
				maxColumn = k;
			}
		
	}
	
	protected void clearRow(int i, int j, int k, int ai[][])
	{
		if(rangeStart != null && i < rangeStart[k])
			i = rangeStart[k];
		if(rangeEnd != null && rangeEnd[k] < j)
			j = rangeEnd[k];
		for(int l = i; l <= j; l++)
		{
			int ai1[] = ai[l];
			ai1[0] = 0;
			ai1[1] = 0;
			ai1[2] = 0;
		}
		
	}
	
	/**
	 * Fills column k (target ai1) from column k-1 (ai). State 1 moves down the first sequence
	 * within the column, and state 2 moves across from the previous column. State 0 is the best of
	 * those and of the diagonal step scored with getScore(l-1, k-1). Each value starts from 0,
	 * which clamps negatives.
	 */
	protected void fillLocalForward(int i, int j, int k, int ai[][], int ai1[][])
	{
		if(rangeStart != null && i < rangeStart[k])
			i = rangeStart[k];
		if(rangeEnd != null && rangeEnd[k] < j)
			j = rangeEnd[k];
		// The top in-band row has no predecessor inside the column, so it restarts at zero.
		ai1[i][0] = 0;
		ai1[i][1] = 0;
		ai1[i][2] = 0;
		for(int l = i + 1; l <= j; l++)
		{
			int ai2[] = ai1[l];
			int i1 = 0;
			// rangeEnd is non-null whenever rangeStart is, because setRanges sets both together.
			// These checks block moves whose source lies outside the band of either column.
			if(rangeStart == null || rangeStart[k] <= l - 1)
			{
				int j1 = ai1[l - 1][0] + gapOpen;
				if(j1 > i1)
					i1 = j1;
				int i2 = ai1[l - 1][1] + gapExtend;
				if(i2 > i1)
					i1 = i2;
			}
			ai2[1] = i1;
			i1 = 0;
			if(rangeStart == null || l <= rangeEnd[k - 1])
			{
				int j2 = ai[l][0] + gapOpen;
				if(j2 > i1)
					i1 = j2;
				int k2 = ai[l][2] + gapExtend;
				if(k2 > i1)
					i1 = k2;
			}
			ai2[2] = i1;
			i1 = 0;
			if(rangeStart == null || rangeStart[k] <= l - 1 && l <= rangeEnd[k - 1])
			{
				int l2 = ai[l - 1][0] + scorer.getScore(l - 1, k - 1);
				if(l2 > i1)
					i1 = l2;
			}
			if(ai2[1] > i1)
				i1 = ai2[1];
			if(ai2[2] > i1)
				i1 = ai2[2];
			ai2[0] = i1;
		}
		
	}
	
	@Override
	public int scanBackward(int i, int j, int k, int l)
	{
		initLocalRow(i, k, l, dpCurrent);
		bestScore = Integer.MIN_VALUE;
		scanBackwardRow(i, k, l, dpCurrent);
		// Mirrors scanForward, running from column l down to j; fillLocalBackward reads column k+1
		// to fill column k.
		for(int i1 = l - 1; i1 >= j; i1--)
		{
			fillLocalBackward(i, k, i1, dpCurrent, dpPrevious);
			scanBackwardRow(i, k, i1, dpPrevious);
			if(--i1 < j)
				return bestScore;
			fillLocalBackward(i, k, i1, dpPrevious, dpCurrent);
			scanBackwardRow(i, k, i1, dpCurrent);
		}
		
		return bestScore;
	}
	
	/**
	 * Scanning bottom to top means that, on ties, the lowest row in the column wins.
	 */
	protected void scanBackwardRow(int i, int j, int k, int ai[][])
	{
		if(rangeStart != null && i < rangeStart[k])
			i = rangeStart[k];
		if(rangeEnd != null && rangeEnd[k] < j)
			j = rangeEnd[k];
		for(int l = j; l >= i; l--)
			if(ai[l][0] > bestScore)
			{
				bestScore = ai[l][0];
				maxRow = l;
				maxColumn = k;
			}
		
	}
	
	protected void initLocalRow(int i, int j, int k, int ai[][])
	{
		clearRow(i, j, k, ai);
	}
	
	protected void fillLocalBackward(int i, int j, int k, int ai[][], int ai1[][])
	{
		if(rangeStart != null && i < rangeStart[k])
			i = rangeStart[k];
		if(rangeEnd != null && rangeEnd[k] < j)
			j = rangeEnd[k];
		// The bottom in-band row is zeroed because it is the nearest point where a backward local
		// path may end.
		ai1[j][0] = 0;
		ai1[j][1] = 0;
		ai1[j][2] = 0;
		for(int l = j - 1; l >= i; l--)
		{
			int ai2[] = ai1[l];
			int i1 = 0;
			if(rangeStart == null || l + 1 <= rangeEnd[k] && rangeStart[k + 1] <= l)
			{
				// Local alignment: a negative diagonal score restarts at zero.
				i1 = ai[l + 1][0] + scorer.getScore(l, k);
				if(i1 < 0)
					i1 = 0;
			}
			// State 0 may open a run in either direction, while states 1 and 2 only extend their
			// own run. All three may take the diagonal without paying to close a gap.
			int j1 = i1;
			if(rangeStart == null || l + 1 <= rangeEnd[k])
			{
				int k1 = ai1[l + 1][1] + gapOpen;
				if(k1 > j1)
					j1 = k1;
			}
			if(rangeStart == null || rangeStart[k + 1] <= l)
			{
				int l1 = ai[l][2] + gapOpen;
				if(l1 > j1)
					j1 = l1;
			}
			ai2[0] = j1;
			j1 = i1;
			if(rangeStart == null || l + 1 <= rangeEnd[k])
			{
				int i2 = ai1[l + 1][1] + gapExtend;
				if(i2 > j1)
					j1 = i2;
			}
			ai2[1] = j1;
			j1 = i1;
			if(rangeStart == null || rangeStart[k + 1] <= l)
			{
				int j2 = ai[l][2] + gapExtend;
				if(j2 > j1)
					j1 = j2;
			}
			ai2[2] = j1;
		}
		
	}
	
	@Override
	public int getMaxRow()
	{
		return maxRow;
	}
	
	@Override
	public int getMaxColumn()
	{
		return maxColumn;
	}
	
	/**
	 * Values are meaningful only after a scan whose band held at least one row.
	 */
	protected int maxRow;
	protected int maxColumn;
}
