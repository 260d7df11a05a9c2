package com.zalvevio.genomics.base.algo.localrealignment.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

/**
 * Provides DNA alphabet symbol indices and conversion helper methods.
 */
public class DnaAlphabetTools
{

   /**
    * The DNA alphabet.
    */
   public static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

   /**
    * The DNA alphabet size.
    */
   public static final byte DNA_SIZE = (byte) DNA.size();

   /**
    * The A symbol index.
    */
   public static final byte DNA_A = DNA.getSymbolIndex('A');

   /**
    * The C symbol index.
    */
   public static final byte DNA_C = DNA.getSymbolIndex('C');

   /**
    * The G symbol index.
    */
   public static final byte DNA_G = DNA.getSymbolIndex('G');

   /**
    * The T symbol index.
    */
   public static final byte DNA_T = DNA.getSymbolIndex('T');

   /**
    * The U symbol index.
    */
   public static final byte DNA_U = DNA.getSymbolIndex('U');

   /**
    * The index of the most ambiguous DNA symbol, N.
    * N is used as a substitute for all ambiguous symbols.
    */
   public static final byte DNA_N = DNA.getMostAmbiguousSymbolIndex();

   /**
    * Adjusts a symbol by converting it to the index of the equivalent DNA alphabet symbol.
    * The symbol U is converted to T, and all ambiguous symbols are converted to N.
    * @param symbol The symbol index.
    * @return the index of the equivalent DNA alphabet symbol.
    */
   public static byte adjustSymbol(byte symbol)
   {
      // Indices below DNA_SIZE are the unambiguous symbols and pass through unchanged.
      if (symbol < DNA_SIZE)
      {
         return symbol;
      }

      // This test must come before the DNA_N range check. Otherwise U would be collapsed to N
      // instead of mapped to T.
      if (symbol == DNA_U)
      {
         return DNA_T;
      }

      // Indices from DNA_SIZE up to and including DNA_N are treated as ambiguity codes, and all of
      // them map to N.
      if (symbol <= DNA_N)
      {
         return DNA_N;
      }

      // Above N, only synonyms are accepted, and -1 means there is none. The synonym is adjusted
      // again so that it goes through the same rules.
      byte synSymbol = DNA.getSynonym(symbol);
      if (synSymbol != -1)
      {
         return adjustSymbol(synSymbol);
      }

      throw new IllegalArgumentException(String.format(
         "invalid symbol %d (%c)",
         symbol,
         DNA.getSymbol(symbol).getCharName()));
   }

   /**
    * Adjusts a sequence of symbols by converting them to indices of equivalent DNA alphabet symbols.
    * The symbol U is converted to T, and all ambiguous symbols are converted to N.
    * @param symbols The symbol indices.
    * @return the adjusted symbols.
    */
   public static byte[] adjustSymbols(byte[] symbols)
   {
      // Returns a new array of the same length and leaves the input untouched. An empty input
      // gives an empty result.
      byte[] adjustedSymbols = new byte[symbols.length];
      for (int i = 0; i < symbols.length; i++)
      {
         adjustedSymbols[i] = adjustSymbol(symbols[i]);
      }

      return adjustedSymbols;
   }

   /**
    * Gets the alphabet character for the input symbol index.
    * @param symbol The symbol index.
    * @return the symbol character.
    */
   public static char getSymbolAsChar(byte symbol)
   {
      return DNA.getSymbol(symbol).getCharName();
   }

   /**
    * Gets the alphabet characters for the input symbol indices.
    * @param symbols The symbol indices.
    * @return the symbol characters.
    */
   public static char[] getSymbolsAsChars(byte[] symbols)
   {
      char[] symbolChars = new char[symbols.length];
      for (int s=0; s < symbols.length; s++)
      {
         symbolChars[s] = DNA.getSymbol(symbols[s]).getCharName();
      }

      return symbolChars;
   }

   /**
    * Determines whether a symbol is an ambiguous alphabet symbol.
    * @param symbol The symbol index.
    * @return <code>true</code> if the symbol is an ambiguous alphabet symbol, otherwise <code>false</code>.
    */
   public static boolean isAmbiguitySymbol(byte symbol)
   {
      // True exactly for the indices that adjustSymbol does not return unchanged. This includes U
      // whenever U is mapped to T.
      return symbol >= DNA_SIZE;
   }

   /**
    * Determines whether a set of symbols contains an ambiguous alphabet symbol.
    * @param symbols The symbol indices.
    * @return <code>true</code> if the symbols contain an ambiguous alphabet symbol, otherwise <code>false</code>.
    */
   public static boolean containsAmbiguitySymbols(byte[] symbols)
   {
      // Uses the same test as isAmbiguitySymbol and stops at the first hit. An empty array gives
      // false.
      for (byte symbol : symbols)
      {
         if (symbol >= DNA_SIZE)
         {
            return true;
         }
      }

      return false;
   }
}
