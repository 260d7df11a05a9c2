package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

/**
 * A data class which extends SynonymousSymbol yet with some sort of specialness.
 * Note: One must refer to an actual symbol.
 *
 * @see Symbol
 * @see SynonymousSymbol
 */
public final class SpecialSymbol extends SynonymousSymbol {

	/**
	 * Creates a special symbol that represents the given residue.
	 *
	 * @param charname	the character representing the symbol
	 * @param shortname	the short name like "G"
	 * @param longname	the long name like "Guanine"
	 * @param res		the reference Symbol
	 */
	public SpecialSymbol(char charname, String shortname, String longname, Symbol res) {
		// Because it is a SynonymousSymbol, this symbol can never be an alternative of an
		// AmbiguousSymbol.
		super(charname, shortname, longname, res);
	}

	@Override
	public String toString() {
		// marking the symbol as special
		return "*" + super.toString();
	}
}
