/*
 * Describes a variant that replaces the main-source span from mainStartPosition to mainEndPosition
 * with a run of one ambiguous symbol, as many symbols long as the alteration's alternative. The
 * alteration constructor takes the span and length from a SequenceAlteration and uses the
 * alphabet's most ambiguous symbol index.
 */
package com.zalvevio.genomics.base.algo.consensusfromvariants;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.Arrays;

class AmbiguousVariantDef extends VariantDef {

	private static final long serialVersionUID = 1L;

	/** The start position in the main source */
	private final int mainStartPosition;

	/** The end position in the main source */
	private final int mainEndPosition;

	/** The number of symbols to provide for this variant */
	private final int length;

	private final byte ambiguousSymbol;

	/**
	 * Transient, so after deserialization it is null and is rebuilt on the next getVariantSymbols
	 * call.
	 */
	private transient byte[] variantSymbols;

	public AmbiguousVariantDef(int mainStartPosition, int mainEndPosition, int length, byte ambiguousSymbol) {
		super();
		this.mainStartPosition = mainStartPosition;
		this.mainEndPosition = mainEndPosition;
		this.length = length;
		this.ambiguousSymbol = ambiguousSymbol;
	}

	public AmbiguousVariantDef(SequenceAlteration alteration, Alphabet alphabet) {
		this(alteration.getStart(), alteration.getEnd(), alteration.getAlternativeSymbols().length, (byte)alphabet.getMostAmbiguousSymbolIndex());
	}

	@Override
	public int getMainStartPosition() {
		return mainStartPosition;
	}

	@Override
	public int getMainEndPosition() {
		return mainEndPosition;
	}

	@Override
	public byte[] getVariantSymbols() {
		// For example, length 3 with symbol 4 yields {4,4,4}; the same array is returned on each
		// later call, so a caller that changes it changes later results.
		if(variantSymbols == null) {
			byte[] result = new byte[length];
			Arrays.fill(result, ambiguousSymbol);
			variantSymbols = result;
		}
		return variantSymbols;
	}

}
