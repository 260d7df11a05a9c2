/*
 * Declares a pattern search over sequence data by residues, annotations, position or name, with
 * switches for the negative strand and for translation. A pluggable SymbolMatcher decides when one
 * query symbol matches one sequence symbol. The constant matchers below range from exact byte
 * equality to tests defined by the alphabet.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface Searcher {
    Region searchSequenceFor(String pattern);
    Feature searchAnnotationsFor(String pattern);
    Region searchPositionFor(String pattern);
    Region searchNameFor(String pattern);
    void setIncludeNegativeStrand(boolean includeNegativeStrand);
    void setIncludeTranslation(boolean includeTranslation);
    int getLength();
    void clear();
    void setSymbolMatcher(SymbolMatcher matcher);

    /**
     * Symbols arrive as raw bytes, so any comparison beyond equality has to go through the
     * Alphabet passed with them.
     */
    static interface SymbolMatcher {
        public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol);
    }

    public static final SymbolMatcher IDENTITY_MATCHER =
            new SymbolMatcher() {
                @Override
                public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol) {
                    // Plain byte equality that ignores the alphabet, so two distinct symbols never
                    // match even if the alphabet treats them as synonyms.
                    return querySymbol == sequenceSymbol;
                }
            };

    public static final SymbolMatcher SYNONYMS_MATCHER =
            new SymbolMatcher() {
                @Override
                public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol) {
                    // Maps both symbols to their synonym before comparing, so a symbol matches any
                    // other symbol with the same synonym.
                    return alphabet.getSynonym(querySymbol) == alphabet.getSynonym(sequenceSymbol);
                }
            };

    public static final SymbolMatcher QUERY_MORE_AMBIGUOUS_MATCHER =
            new SymbolMatcher() {
                @Override
                public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol) {
                    // Only the argument order of gte separates this from
                    // QUERY_LESS_AMBIGUOUS_MATCHER: here the query symbol must be gte the sequence
                    // symbol.
                    return alphabet.gte(querySymbol, sequenceSymbol);
                }
            };

    public static final SymbolMatcher QUERY_LESS_AMBIGUOUS_MATCHER =
            new SymbolMatcher() {
                @Override
                public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol) {
                    return alphabet.gte(sequenceSymbol, querySymbol);
                }
            };

    public static final SymbolMatcher COULD_BE_IDENTICAL_MATCHER =
            new SymbolMatcher() {
                @Override
                public boolean isMatch(Alphabet alphabet, byte querySymbol, byte sequenceSymbol) {
                    return alphabet.couldBeIdentical(querySymbol, sequenceSymbol);
                }
            };
}
