/*
 * Scores pairs of positions in two sequences by looking up a substitution matrix, with symbols
 * translated to alphabet indices beforehand. Each setter encodes its sequence once, so getScore
 * can index the matrix directly. buildOutput asks the alignment factory for the alignment of both
 * sequences.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

public class SequenceScorer implements AlignmentScorer
{
protected Sequence firstSequence = null;
protected Sequence secondSequence = null;
protected int[][] scoreMatrix;
protected byte[] firstSymbols = null;
protected byte[] secondSymbols = null;

public SequenceScorer(final int[][] scoreMatrix)
	{
	this.scoreMatrix = scoreMatrix;
	}

@Override
public void setFirstSequence(final Object aSeq)
	{
	firstSequence = (Sequence) aSeq;
	firstSymbols = encodeSymbols(firstSequence);
	}

@Override
public void setSecondSequence(final Object aSeq)
	{
	secondSequence = (Sequence) aSeq;
	secondSymbols = encodeSymbols(secondSequence);
	}

private byte[] encodeSymbols(final Sequence aSeq)
	{
	// Pre-translate all symbols in sequence to indices
	final Alphabet alpha = aSeq.getAlphabet();
	// The alphabet size serves as the unknown-symbol index, so the matrix needs alphabet size plus
	// one rows and columns.
	final byte unk = alpha.size();
	final byte[] syms = aSeq.getSymbols();
	// Synonyms are resolved in place on the array returned by getSymbols.
	alpha.resolveSynonyms(syms);

	for (int t = 0; t < syms.length; t++)
		{
		// Example: with an alphabet of size 4, an index of 7 or -1 becomes 4.
		if (syms[t] < 0 || syms[t] > unk)
			syms[t] = unk;
		}

	return syms;
	}

@Override
public int getLength1()
	{
	return firstSymbols.length;
	}

@Override
public int getLength2()
	{
	return secondSymbols.length;
	}

@Override
public int getScore(final int alignmentPos1, final int alignmentPos2)
	{
	// Both setters must have run; the indices are already in the range 0 to alphabet size.
	return scoreMatrix[firstSymbols[alignmentPos1]][secondSymbols[alignmentPos2]];
	}

@Override
public Object buildOutput(final int[] pattern, final boolean[][] selections)
	{
	final FactoryManager manager = FactoryManager.getInstance();
	final Alignment result = manager.getAlignmentFactory().createAlignment(new Sequence[]{firstSequence, secondSequence}, pattern, selections);

	return result;
	}
}
