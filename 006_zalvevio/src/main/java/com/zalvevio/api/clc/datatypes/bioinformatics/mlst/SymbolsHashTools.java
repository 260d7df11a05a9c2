/*
 * Tests whether two sequences carry the same residues, using a map supplied by the caller from
 * sequence id to residue hash as a cache. Lengths are compared first, then the cached or freshly
 * computed hashes. Only when the hashes agree are the residues compared one by one, so a hash
 * match alone never decides the result.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.mlst;

import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.util.Map;

/**
 * An hash cache of sequence symbols that should speed up the symbols comparison of an allele
 * 
 */
public final class SymbolsHashTools {
	private SymbolsHashTools() {
		// prevent instances
	}

	/**
	 * 
	 * @return true if the two sequences have the same symbols
	 */
	public static boolean haveSameSymbols(Map<String, Integer> sequenceIdToSymbolsHash, Sequence s1, Sequence s2) {
		if (s1.getLength() != s2.getLength()) {
			return false;
		}

		// Each lookup stores a missing hash under the sequence id, so the caller's map grows with
		// every new id it sees.
		int hash1 = getSymbolsHash(sequenceIdToSymbolsHash, s1);
		int hash2 = getSymbolsHash(sequenceIdToSymbolsHash, s2);
		return hash1 == hash2 && checkSymbolsOnHashCollision(s1, s2);
	}

	private static int getSymbolsHash(Map<String, Integer> sequenceIdToSymbolsHash, Sequence s) {
		Integer savedHash = sequenceIdToSymbolsHash.get(s.getId());
		int hash;
		if (savedHash == null) {
			hash = computeSymbolsHash(s);
			sequenceIdToSymbolsHash.put(s.getId(), hash);
		} else {
			hash = savedHash;
		}
		return hash;
	}

	/**
	 * Base-31 polynomial over the residue bytes, wrapping on int overflow; bytes 65 then 67 give
	 * 31*65+67 = 2082.
	 */
	private static int computeSymbolsHash(Sequence sequence) {
		int hash = 0;
		ByteIterator it = sequence.getResidueIterator();
		while (it.hasNext()) {
			hash = 31 * hash + it.next();
		}
		return hash;
	}

	private static boolean checkSymbolsOnHashCollision(Sequence s1, Sequence s2) {
		if (s1.getLength() != s2.getLength()) {
			return false;
		}

		ByteIterator it1 = s1.getResidueIterator();
		ByteIterator it2 = s2.getResidueIterator();
		while (it1.hasNext()) {
			if (it1.next() != it2.next()) {
				return false;
			}
		}
		return true;
	}
}
