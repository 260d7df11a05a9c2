/*
 * Search contract over a biological sequence, with queries by sequence text, annotation, position
 * or name. Setters switch the negative strand and translation on or off. How two symbols are
 * compared is pluggable through SymbolMatcher, and several ready-made matchers are shared as
 * constants.
 */
package com.zalvevio.api.clc.algorithms.search;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

public interface Searcher {
  Region searchSequenceFor(String query);

  Feature searchAnnotationsFor(String query);

  Region searchPositionFor(String query);

  Region searchNameFor(String query);

  void setIncludeNegativeStrand(boolean includeNegativeStrand);

  void setIncludeTranslation(boolean translation);

  int getLength();

  void clear();

  /**
   * Decides whether two symbol indices of the given alphabet count as a match during a search.
   */
  public interface SymbolMatcher {
    boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2);
  }

  /**
   * Exact comparison of the symbol bytes; the alphabet is ignored.
   */
  SymbolMatcher IDENTITY_MATCHER = new SymbolMatcher() {
    public boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2) {
      return symbol1 == symbol2;
    }
  };

  /**
   * Matches when both symbols resolve to the same synonym in the alphabet.
   */
  SymbolMatcher SYNONYMS_MATCHER = new SymbolMatcher() {
    public boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2) {
      return alphabet.getSynonym(symbol1) == alphabet.getSynonym(symbol2);
    }
  };

  /**
   * Passes the first symbol first to alphabet.gte. The matcher below passes the same arguments in
   * swapped order.
   */
  SymbolMatcher QUERY_MORE_AMBIGUOUS_MATCHER = new SymbolMatcher() {
    public boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2) {
      return alphabet.gte(symbol1, symbol2);
    }
  };

  SymbolMatcher QUERY_LESS_AMBIGUOUS_MATCHER = new SymbolMatcher() {
    public boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2) {
      return alphabet.gte(symbol2, symbol1);
    }
  };

  /**
   * Delegates entirely to the alphabet's couldBeIdentical check.
   */
  SymbolMatcher COULD_BE_IDENTICAL_MATCHER = new SymbolMatcher() {
    public boolean isMatch(Alphabet alphabet, byte symbol1, byte symbol2) {
      return alphabet.couldBeIdentical(symbol1, symbol2);
    }
  };

  void setSymbolMatcher(SymbolMatcher matcher);
}
