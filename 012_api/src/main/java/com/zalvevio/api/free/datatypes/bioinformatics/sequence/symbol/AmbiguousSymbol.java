package com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A data class which extends Symbol to represent a symbol that can mean
 * one of several other symbols.
 * Note: One must refer to at least two simple symbols.
 *
 * @see Symbol
 */
public final class AmbiguousSymbol extends Symbol {

    /*
     The list of alternative symbols
     */
    private final List<Symbol> alternatives;

    /**
     * Creates a new ambiguity symbol as a compound of a list 
     * of other symbols.
     *
     * @param charname	the character representing the symbol
     * @param shortname	the short name like "G"
     * @param longname	the long name like "Guanine"
     * @param alternatives	the alternative Symbols to use, this array is wrapped (not copied) as a list.
     */
    public AmbiguousSymbol(char charname, String shortname, String longname, Symbol[] alternatives) {
        // Arrays.asList gives a fixed-size view backed by the array. Later writes to the array
        // show through in this symbol.
        this(charname, shortname, longname, Arrays.asList(alternatives));
    }

    /**
     * Creates a new ambiguity symbol as a compound of a list 
     * of other symbols.
     *
     * @param charname	the character representing the symbol
     * @param shortname	the short name like "G"
     * @param longname	the long name like "Guanine"
     * @param alternatives	the alternative Symbols to use, this list is stored as-is (and not copied) in the object.
     */
    public AmbiguousSymbol(char charname, String shortname, String longname, List<Symbol> alternatives) {
        super(charname, shortname, longname);
        // Fewer than two alternatives would not be ambiguous. A null list fails here with a
        // NullPointerException.
        if (alternatives.size() < 2) {
            throw new IllegalArgumentException("An AmbiguousSymbol should refer to at least two other Symbols.");
        }
        for (Symbol s : alternatives) {
            // SpecialSymbol extends SynonymousSymbol, so it is rejected here as well.
            if (s instanceof SynonymousSymbol) {
                throw new IllegalArgumentException("An AmbiguousSymbol should refer to a simple Symbol, not a SynonymousSymbol.");
            }
            // Alternatives are kept one level deep, so iterating them never reaches another
            // ambiguity.
            if (s instanceof AmbiguousSymbol) {
                throw new IllegalArgumentException("An AmbiguousSymbol should refer to a simple Symbol, not an AmbiguousSymbol.");
            }
        }
        // These checks run only once, here. Later changes to the caller's list are seen by this
        // symbol but are not checked again.
        this.alternatives = alternatives;
    }

    /**
     * gets an iterator to the symbols that this symbol can mean
     * @return Iterator<Symbol>
     */
    public Iterator<Symbol> getAlternativeIterator() {
        return alternatives.iterator();
    }

    public int getAlternativeCount() {
        return alternatives.size();
    }

    @Override
    public String toString() {
        // adding the alternatives at the end
        String s = super.toString();
        // The alternatives are added in list order. For example, two of them give " (a; b)" after
        // the base text.
        s += " (";
        boolean first = true;
        for (Symbol symbol : alternatives) {
            if (!first) {
                s += "; ";
            }
            first = false;
            s += symbol;
        }
        s += ")";
        return s;
    }
}
