package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

/**
 * A data class which extends Symbol to reference another symbol.
 * Note: One must refer to an actual symbol.
 *
 * @see Symbol
 */
public class SynonymousSymbol extends Symbol {

    /*
     The Symbol referenced by this synonymous symbol 
     */
    protected final Symbol residue;

    /**
     * Creates a new Symbol that references a given residue Symbol.
     *
     * @param charname	the character representing the symbol
     * @param shortname	the short name like "G"
     * @param longname	the long name like "Guanine"
     * @param res		the reference Symbol
     */
    public SynonymousSymbol(char charname, String shortname, String longname, Symbol res) {
        super(charname, shortname, longname);
        // res is stored unchecked. It must be non-null, because toString calls residue.toString().
        residue = res;
    }

    public Symbol getSynonym() {
        return residue;
    }

    @Override
    public String toString() {
        // adding the referenced symbol at the end
        String s = super.toString();
        s += " -> ";
        // The referenced symbol's own toString is used, so its text follows "base -> ".
        s += residue.toString();
        return s;
    }
}
