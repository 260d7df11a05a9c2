/*
 * Scores columns of one alignment against columns of another. setFirstSequence turns each column
 * of the first alignment into a profile of summed substitution scores per symbol.
 * setSecondSequence stores the residues of each column of the second, and getScore combines the
 * two, averaging over all sequence pairs. Both setters also flag gappy columns, and both
 * alignments must be set before getScore or the length getters are called.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

public class ProfileAlignmentScorer implements AlignmentScorer
{
protected Alignment firstAlignment = null;
protected Alignment secondAlignment = null;
/**
 * Must be at least alphabet size plus one in each dimension, since the alphabet-size index stands
 * for symbols beyond the alphabet.
 */
protected int[][] scoreMatrix;
/**
 * profileScores[t][c] is the sum of scoreMatrix[residue][c] over the first alignment's residues in
 * column t.
 */
protected int[][] profileScores;
/**
 * A value of -1 makes every gap count toward gappiness.
 */
private final int windowSize;
protected boolean[] firstGappyColumns;
protected boolean[] secondGappyColumns;

private int normalizer = 0;
private int secondSequenceCount = 0;
/**
 * Taken from the first alignment's alphabet; residues of both alignments are clamped to it.
 */
private byte maxSymbol = 0;
private byte[][] secondResidues;

public ProfileAlignmentScorer(final int[][] scoreMatrix, final int windowSize)
	{
	this.scoreMatrix = scoreMatrix;
	this.windowSize = windowSize;
	}

@Override
public void setFirstSequence(final Object aSeq)
	{
	firstAlignment = (Alignment) aSeq;
	final int len = firstAlignment.getLength();
	maxSymbol = firstAlignment.getSequence(0).getAlphabet().size();
	profileScores = new int[len][maxSymbol + 1];
	firstGappyColumns = new boolean[len];
	final int scount = firstAlignment.getSequenceCount();
	final int[] seqLens = new int[scount];
	for (int t = 0; t < len; t++)
		{
		int numGaps = 0;
		for (int s = 0; s < scount; s++)
			{
			byte sym = firstAlignment.getResidueIndexAt(s, t);
			// Negative residue indices are gaps.
			if (sym < 0)
				{
				final int seqLen = firstAlignment.getSequence(s).getLength();
				// With a window, a gap counts when its sequence has started but not yet ended, or
				// when the column lies within windowSize of either end.
				if (windowSize == -1 || seqLens[s] > 0 && seqLens[s] < seqLen || t < windowSize || t >= len - windowSize)
					numGaps++;
				}
			else
				{
				// seqLens[s] counts the residues of sequence s seen so far.
				seqLens[s]++;
				if (sym > maxSymbol)
					sym = maxSymbol;
				for (int c = 0; c <= maxSymbol; c++)
					{
					profileScores[t][c] += scoreMatrix[sym][c];
					}
				}
			}
		// A column is gappy when at least one fifth of it is gaps; e.g. 10 sequences with 2
		// counted gaps gives 10 >= 10.
		if (numGaps * 5 >= scount)
			firstGappyColumns[t] = true;
		}
	updateNormalizer();
	}

@Override
public void setSecondSequence(final Object aSeq)
	{
	secondAlignment = (Alignment) aSeq;
	secondSequenceCount = secondAlignment.getSequenceCount();
	final int len2 = secondAlignment.getLength();
	secondResidues = new byte[secondAlignment.getLength()][];
	for (int n = 0; n < len2; n++)
		secondResidues[n] = new byte[secondAlignment.getSequenceCount()];
	secondGappyColumns = new boolean[len2];
	final int scount = secondAlignment.getSequenceCount();
	final int[] seqLens = new int[scount];
	for (int t = 0; t < len2; t++)
		{
		int numGaps = 0;
		for (int s = 0; s < scount; s++)
			{
			final byte sym = secondAlignment.getResidueIndexAt(s, t);
			secondResidues[t][s] = sym;
			if (sym < 0)
				{
				final int seqLen = secondAlignment.getSequence(s).getLength();
				// With a window, a gap here counts only when it is internal and at least
				// windowSize columns from both ends.
				if (windowSize == -1 || seqLens[s] > 0 && seqLens[s] < seqLen && t >= windowSize && t < len2 - windowSize)
					{
					numGaps++;
					}
				}
			else
				{
				seqLens[s]++;
				}
			}
		if (numGaps * 5 >= scount)
			secondGappyColumns[t] = true;
		}
	updateNormalizer();
	}

private void updateNormalizer()
	{
	if (firstAlignment != null && secondAlignment != null)
		normalizer = firstAlignment.getSequenceCount() * secondSequenceCount;
	}

@Override
public int getLength1()
	{
	return firstAlignment.getLength();
	}

@Override
public int getLength2()
	{
	return secondAlignment.getLength();
	}

@Override
public int getScore(final int alignmentPos1, final int alignmentPos2)
	{
	int runningSum = 0;
	for (int s = 0; s < secondSequenceCount; s++)
		{
		byte c = secondResidues[alignmentPos2][s];
		if (c >= 0)
			{
			if (c > maxSymbol)
				c = maxSymbol;
			// Each residue in column alignmentPos2 adds its entry from the first column's profile,
			// so runningSum covers every residue pair.
			runningSum += profileScores[alignmentPos1][c];
			}
		}
	// Average over all sequence pairs of the two alignments
	final double dres = runningSum / (double) normalizer;
	// Example: 2 and 3 sequences give a normalizer of 6, and a sum of 17 gives 2.83, rounded to 3.
	return (int) Math.round(dres);
	}

@Override
public Object buildOutput(final int[] pattern, final boolean[][] selections)
	{
	final FactoryManager manager = FactoryManager.getInstance();
	// The alignment factory builds the result from both alignments, the pattern and the
	// selections.
	final Alignment result = manager.getAlignmentFactory().createAlignment(new Alignment[]{firstAlignment, secondAlignment}, pattern, selections);
	return result;
	}

public boolean isFirstGappy(final int i)
	{
	return firstGappyColumns[i];
	}

public boolean isSecondGappy(final int i)
	{
	return secondGappyColumns[i];
	}
}
