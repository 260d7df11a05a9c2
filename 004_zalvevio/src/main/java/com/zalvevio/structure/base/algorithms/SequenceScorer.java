/*
 * Scores residue pairs of two sequences for an alignment grid. Each setter casts its argument to a
 * Sequence and turns it into an array of alphabet symbol indices. Both setters must run before the
 * length or scoring methods, which read those arrays. The finished alignment is built from the two
 * stored sequences through the shared alignment factory.
 */
package com.zalvevio.structure.base.algorithms;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.base.algo.alignment.AlignmentGrid;

import java.util.List;

public class SequenceScorer implements AlignmentGrid
{
	protected Sequence 				firstSequence 			= null; 
	protected Sequence 				secondSequence 			= null; 
	
	protected int[][]				scoreMatrix; 
	/**
	 * Indexed by position in the second sequence, so it needs at least as many entries as that
	 * sequence has symbols.
	 */
	protected List<Boolean>				columnWeights; 
	
	protected byte[]				firstSymbols			= null;
	protected byte[]				secondSymbols			= null;
	
	public SequenceScorer(int[][] scoreMatrix, List<Boolean> columnWeights)
	{
		this.scoreMatrix = scoreMatrix; 
		this.columnWeights = columnWeights;
	}

	@Override
	public void setFirstSequence(Object data) {
		this.firstSequence = (Sequence) data;
		this.firstSymbols	= encodeSymbols(firstSequence);
	}

	@Override
	public void setSecondSequence(Object data) {
		this.secondSequence = (Sequence) data; 
		this.secondSymbols = encodeSymbols(secondSequence); 
	}
	
	private byte[] encodeSymbols(Sequence seq)
	{
		final Alphabet alphabet		= seq.getAlphabet();
		final byte numberOfSymbols  = alphabet.size();
		byte[] symbols 				= seq.getSymbols();
		alphabet.resolveSynonyms(symbols);
		
		// Replace symbols that are out of range by the alphabet size.
		for(int symbolIndex = 0; symbolIndex<symbols.length; ++symbolIndex) 
		{
			// Every bad value is replaced by the alphabet size, so each dimension of scoreMatrix
			// needs size+1 entries.
			if(symbols[symbolIndex] < 0 || symbols[symbolIndex] > numberOfSymbols) 
			{
				symbols[symbolIndex] = numberOfSymbols;
			}
		}
		return symbols;
	}

	@Override
	public int getFirstLength() {
		return firstSymbols.length;
	}

	@Override
	public int getSecondLength() {
		return secondSymbols.length;
	}

	@Override
	public int scorePair(int xPos, int yPos) 
	{
		// A matrix entry of 5 scores 500 in a column marked true and 5 otherwise.
		return (columnWeights.get(yPos) ? 100 : 1) * scoreMatrix[firstSymbols[xPos]][secondSymbols[yPos]];
	}

	@Override
	public Object buildAlignment(int[] offsets, boolean[][] isMatch) 
	{
		return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[] {firstSequence, secondSequence}, offsets, isMatch);
	}
}
