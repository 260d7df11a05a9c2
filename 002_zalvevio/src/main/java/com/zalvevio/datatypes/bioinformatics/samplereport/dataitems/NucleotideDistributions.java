/*
 * Static helpers tied to the DNA alphabet: constants cache the alphabet, its size and the symbol
 * indices of A, C, G and T, and one method combines count arrays into a FrequencyDistribution.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class NucleotideDistributions {
	
	public final static Alphabet dnaAlphabet = AlphabetTools.getDnaAlphabet();
	/**
	 * Declared as byte because size() and getSymbolIndex return values assignable to byte without
	 * a cast.
	 */
	public final static byte alphabetSize = dnaAlphabet.size();
	public final static byte indexOfA = dnaAlphabet.getSymbolIndex('A');
	public final static byte indexOfC = dnaAlphabet.getSymbolIndex('C');
	public final static byte indexOfG = dnaAlphabet.getSymbolIndex('G');
	public final static byte indexOfT = dnaAlphabet.getSymbolIndex('T');
	
	/**
	 * Each array's element i is passed to add at index i, so the arrays are combined position by
	 * position. With no arguments the result is a new, empty distribution.
	 */
	public static FrequencyDistribution toFrequencyDistribution(long[]...distributions){
		FrequencyDistribution frequencyDistribution = new FrequencyDistribution();
		for (long[] dists : distributions) {
			for (int i = 0; i < dists.length; i++) {
				frequencyDistribution.add(i, dists[i]);
			}
		}
		return frequencyDistribution;
	}

}
