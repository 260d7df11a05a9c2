package com.zalvevio.api.base.translation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.AmbiguousSymbol;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.Symbol;

import java.util.Iterator;

/**
 * Translates nucleotide symbols from one alphabet to another, one, two or three
 * symbols at a time, using a one-, two- or three-dimensional translation table.
 * Ambiguous input symbols are expanded into their alternatives and the result is
 * the least ambiguous output symbol covering all possible translations.
 */

public class NucleotideTranslator extends AbstractTranslator {

   /**
    * Create a NucleotideTranslator for the special case of one-symbol-at-a-time translation.
    */

   public NucleotideTranslator(Alphabet fromAlphabet, Alphabet toAlphabet, byte[] singleTranslation) {
      this.alphabetFrom = fromAlphabet;
      this.alphabetTo = toAlphabet;
      this.singleTranslation = singleTranslation;
      // translate caches only three-symbol input through tripleCache, so with null here every call
      // goes straight to translateInner.
      tripleCache = null;
      sourceSize = fromAlphabet.size();

   }


   /**
    * Create a NucleotideTranslator for the special case of two-symbols-at-a-time translation.
    */

   public NucleotideTranslator(Alphabet fromAlphabet, Alphabet toAlphabet, byte[][] pairTranslation) {
      alphabetFrom = fromAlphabet;
      alphabetTo = toAlphabet;
      this.pairTranslation = pairTranslation;
      sourceSize = fromAlphabet.size();
      // No cache for two-symbol translation either. The null also keeps translate from treating a
      // length-3 input as cacheable.
      tripleCache = null;

   }

   /**
    * Create a NucleotideTranslator for the general case of three-symbols-at-a-time translation.
    */

   public NucleotideTranslator(Alphabet fromAlphabet, Alphabet toAlphabet, byte[][][] tripleTranslation) {
      alphabetFrom = fromAlphabet;
      alphabetTo = toAlphabet;
      this.tripleTranslation = tripleTranslation;
      sourceSize = fromAlphabet.size();
      // There is one slot per triple of unambiguous source indexes. With sourceSize 4 that gives
      // 64 slots, and each is filled on first use.
      tripleCache = new byte[sourceSize][sourceSize][sourceSize][];

   }

   /**
    * Number of symbols required to enter a translation.
    */

   public int numSymbols() {
      // Each constructor sets exactly one table, so the first non-null field decides the input
      // length.
      if (singleTranslation != null) {
         return 1;
      }
      else if (pairTranslation != null) {
         return 2;
      }
      else if (tripleTranslation != null) {
         return 3;
      }
      else {
         return 0;
      }
   }

   /**
    * Looks up the translation of unambiguous symbols, the count of which must match
    * the dimension of the translation array.
    */

   private byte[] translateResidues(byte[] symbols) {
      // The result always has exactly one element. A value of -1 marks a combination with no
      // translation.
      final byte[] res = new byte[1];
      if (singleTranslation != null) {
         res[0] = singleTranslation[symbols[0]];
         return res;
      }
      else if (pairTranslation != null) {
         res[0] = pairTranslation[symbols[0]][symbols[1]];
         return res;
      }
      else if (tripleTranslation != null) {
         res[0] = tripleTranslation[symbols[0]][symbols[1]][symbols[2]];
         return res;
      }
      else {
         throw new IllegalArgumentException("Translation error: no translation defined.");
      }
   }

   /**
    * Translates the given symbols; results for three-symbol input within the source
    * alphabet are cached.
    */

   public byte[] translate(final byte[] symbols) {
      // The key is the raw input bytes, taken before synonym mapping. Indexes outside the source
      // alphabet, such as ambiguous symbols, skip the cache and are translated on every call.
      if ((symbols.length == 3) && (tripleCache != null)) {
         final byte s0 = symbols[0];
         final byte s1 = symbols[1];
         final byte s2 = symbols[2];

         if ((0 <= s0) && (s0 < sourceSize) && (0 <= s1) && (s1 < sourceSize) && (0 <= s2) && (s2 < sourceSize)) {
            if (tripleCache[s0][s1][s2] == null) {
               tripleCache[s0][s1][s2] = translateInner(symbols);
            }

            // Returning a copy means a caller changing the result cannot alter the cached entry.
            return (byte[]) tripleCache[s0][s1][s2].clone();
         }
      }
      return translateInner(symbols);

   }

   private byte[] translateInner(final byte[] symbols) {
      final int numSym = numSymbols();
      if (symbols.length != numSym) {
         throw new IllegalArgumentException("This translator translates " + numSym + " symbols at a time, not " + symbols.length);
      }
      final byte[][] alternatives = new byte[numSym][];
      for (int i = 0; i < numSym; i++) {
         // A synonym at or past size() is ambiguous and is replaced by the indexes of its
         // alternatives. An unambiguous symbol becomes a one-element list.
         final byte synonym = alphabetFrom.getSynonym(symbols[i]);
         if (synonym >= alphabetFrom.size()) {
            final AmbiguousSymbol amb = (AmbiguousSymbol) alphabetFrom.getSymbol(synonym);
            alternatives[i] = new byte[amb.getAlternativeCount()];

            int p = 0;
            final Iterator<Symbol> j = amb.getAlternativeIterator();
            while (j.hasNext()) {
               final Symbol alt = j.next();
               alternatives[i][p] = alphabetFrom.getSymbolIndex(alt.getCharName());
               p++;
            }
         }
         else {
            alternatives[i] = new byte[1];
            alternatives[i][0] = synonym;
         }
      }

      byte[] num;
      boolean[] possible = new boolean[alphabetTo.sizeFull()];
      int[] ptr = new int[numSym];
      boolean maybeUndefined = false;
      boolean found = false;
      // iterate over every combination of alternatives
      do {
         byte[] intermediate = new byte[numSym];
         for (int i = 0; i < numSym; i++) {
            intermediate[i] = alternatives[i][ptr[i]];
         }

         num = translateResidues(intermediate);
         if (num.length == 1) {
            if (num[0] == -1) {
               maybeUndefined = true;
            }
            else {
               possible[num[0]] = true;
               found = true;
            }
         }

         // Odometer step: ptr[0] advances fastest and carries into the next position when it
         // wraps. Once every position has wrapped, all combinations are done. For example,
         // alternative counts 2, 1 and 4 give 8 lookups.
         int j;
         for (j = 0; j < ptr.length; j++) {
            ptr[j]++;
            if (ptr[j] == alternatives[j].length) {
               ptr[j] = 0;
            }
            else {
               break;
            }
         }

         if (j == ptr.length) {
            break;
         }
         else {

            continue;
         }
      }
      while (true);

      // -1 is returned only when no combination translates. A single defined result makes
      // undefined combinations irrelevant.
      if (!found && maybeUndefined) {
         num[0] = -1;
         return num;
      }

      boolean isStandard = false;
      for (int i = 0; i < alphabetTo.size(); i++) {
         if (possible[i]) {
            isStandard = true;
            break;
         }
      }

      // If no standard output symbol occurs at all, the lowest flagged ambiguous output index is
      // returned directly.
      if (!isStandard) {
         for (byte i = (byte) alphabetTo.size(); i < alphabetTo.sizeFull(); i++) {
            if (possible[i]) {
               num[0] = i;
               return num;
            }
         }
      }

      // Ambiguous results are expanded into their alternatives, so the covering check below must
      // also accept those base symbols.
      for (byte i = (byte) alphabetTo.size(); i < alphabetTo.sizeFull(); i++) {
         if (possible[i]) {
            final byte synonym = alphabetFrom.getSynonym(i);
            if (synonym >= alphabetFrom.size()) {
               final AmbiguousSymbol amb = (AmbiguousSymbol) alphabetFrom.getSymbol(synonym);
               final Iterator<Symbol> k = amb.getAlternativeIterator();
               while (k.hasNext()) {
                  final Symbol alt = k.next();
                  possible[alphabetFrom.getSymbolIndex(alt.getCharName())] = true;
               }
            }

         }
      }

      boolean matchesMostAmbiguous = false;
      // Picks the lowest index compatible with every possible result. The most ambiguous symbol is
      // held back as a fallback, so any more specific match wins.
      for (byte i = 0; i < alphabetTo.sizeWithAmbiguous(); i++) {
         boolean acceptable = true;
         for (byte index = 0; index < possible.length; index++) {
            if (possible[index] && !alphabetTo.couldBeIdentical(i, index)) {
               acceptable = false;
               break;
            }
         }

         if (acceptable) {
            num[0] = i;
            if (alphabetTo.getMostAmbiguousSymbolIndex() != i) {
               return num;
            }
            else {
               matchesMostAmbiguous = true;
            }
         }
      }
      if (matchesMostAmbiguous) {
         return num;
      }


      // Reached only when no output symbol is compatible with all results.
      throw new IllegalArgumentException("No corresponding symbol found");
   }

   /**
    * Returns the three-dimensional translation array, or null if this translator uses another one.
    */

   public byte[][][] getTranslationArray() {
      return tripleTranslation;
   }

   /**
    * for translation of one symbol at a time (one-dimensional
    * translation array and size 1)
    */
   private byte[] singleTranslation;

   /**
    * for translation of two symbols at a time (two-dimensional
    * translation array and size 2)
    */
   private byte[][] pairTranslation;

   /**
    * for translation of three symbols at a time (three-dimensional
    * translation array and size 3)
    */
   private byte[][][] tripleTranslation;
   private final byte[][][][] tripleCache;

   /**
    * size of source alphabet
    */
   private final int sourceSize;

}
