/*
 * Maps DNA symbol indices from the shared DNA alphabet to canonical indices and to characters. A
 * static initializer caches the alphabet, its size and the indices of A, C, G, T, U and the most
 * ambiguous symbol, and the methods compare against these cached bytes. normalize folds a symbol
 * to a canonical index, and the array forms apply the per-symbol methods element by element.
 * isAmbiguous and containsAmbiguous treat any index at or above alphabetSize as ambiguous.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

public class DnaSymbols {

        public static final Alphabet alphabet;
	public static final byte alphabetSize;
	public static final byte adenineIndex;
	public static final byte cytosineIndex;
	public static final byte guanineIndex;
	public static final byte thymineIndex;
	public static final byte uracilIndex;
	public static final byte ambiguousIndex;

	static {
		// The alphabet must be assigned first because every following constant is looked up in it;
		// all of them are fixed once, when the class loads.
		alphabet = AlphabetTools.getDnaAlphabet();
		alphabetSize = (byte) alphabet.size();
		adenineIndex = alphabet.getSymbolIndex('A');
		cytosineIndex = alphabet.getSymbolIndex('C');
		guanineIndex = alphabet.getSymbolIndex('G');
		thymineIndex = alphabet.getSymbolIndex('T');
		uracilIndex = alphabet.getSymbolIndex('U');
		ambiguousIndex = alphabet.getMostAmbiguousSymbolIndex();
	}

	public static byte normalize(byte symbol) {
		byte synSym;

		try {
			// Negative bytes also pass this test, so they come back unchanged.
			if (symbol < alphabetSize) {
				return symbol;
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		try {
			if (symbol == uracilIndex) {
				return thymineIndex;
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		try {
			// Only symbols at or above alphabetSize reach this point, so any index from
			// alphabetSize up to ambiguousIndex collapses to ambiguousIndex.
			if (symbol <= ambiguousIndex) {
				return ambiguousIndex;
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		synSym = alphabet.getSynonym(symbol);
		try {
			// getSynonym gives -1 when there is no synonym; otherwise the synonym is normalized
			// again, so a chain of synonyms resolves to one canonical index.
			if (synSym != -1) {
				return normalize(synSym);
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		throw new IllegalArgumentException(String.format("invalid symbol %d (%c)", symbol, alphabet.getSymbol(symbol).getCharName()));
	}

	public static byte[] normalize(byte[] syms) {
		// Builds a new array of the same length, so an empty input gives an empty result and the
		// input array is left as it is.
		byte[] canSyms = new byte[syms.length];
		int i = 0;

		try {
			while (i < syms.length) {
				canSyms[i] = normalize(syms[i]);
				i = i + 1;
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		return canSyms;
	}

	public static char toChar(byte symbol) {
		return alphabet.getSymbol(symbol).getCharName();
	}

	public static char[] toChars(byte[] symbols) {
		char[] chrVector = new char[symbols.length];
		int i = 0;

		try {
			while (i < symbols.length) {
				// Characters are taken straight from the alphabet without normalizing, so
				// ambiguous indices keep their own character.
				chrVector[i] = alphabet.getSymbol(symbols[i]).getCharName();
				i = i + 1;
			}
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
		return chrVector;
	}

	public static boolean isAmbiguous(byte sym) {
		try {
			return (sym >= alphabetSize);
		} catch (IllegalArgumentException e) {
			throw wrapError(e);
		}
	}

	public static boolean containsAmbiguous(byte[] syms) {
		// Stops at the first ambiguous symbol; an empty array gives false.
		for (byte sym : syms) {
			try {
				if (sym >= alphabetSize) {
					return true;
				}
			} catch (IllegalArgumentException e) {
				throw wrapError(e);
			}
		}
		return false;
	}

	private static IllegalArgumentException wrapError(IllegalArgumentException e) {
		return e;
	}

}
