package com.zalvevio.api.base.translation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * ProteinTranslator-translator from Protein to Rna. It is used
 * because of the large amount of redundancy you encounter
 * translating from a protein sequence to a RNA sequence.
 * Which codon a protein symbol is backtranslated
 * to, is decided by the CodonUsageModel.
 */

public class ProteinTranslator extends AbstractTranslator {
   public static final CodonUsageModel CODONUSAGEMODEL_FREQUENCY   =
      new CodonUsageModel("frequency");     // translation of the highest frequencyed codon belonging to the protein.
   public static final CodonUsageModel CODONUSAGEMODEL_NONE        =
      new CodonUsageModel("none");
   public static final CodonUsageModel CODONUSAGEMODEL_UNIFORMRND  =
      new CodonUsageModel("uniformRnd");   // the nucleotide is translated to a random codon belonging to
   // the protein. When the random number is forced to a uniform
   // deviation, the possibilities of the codons in equal.
   public static final CodonUsageModel CODONUSAGEMODEL_BIASEDRND   =
      new CodonUsageModel("biasedRnd");     // the nucleotide is translated to a random codon belonging protein
   // the probability of each codon is weighted by its count

   /**
    * create a new ProteinTranslator using uniform random codon choice
    * @param translation the codon translation table
    */

   public ProteinTranslator(byte[][][] translation) {
      // table stays null here. The uniform model never reads it, but the frequency and biased
      // models need a table from the other constructors.
      this.alphabetFrom = AlphabetTools.getProteinAlphabet();
      this.alphabetTo = AlphabetTools.getRnaAlphabet();
      this.translation = translation;
      this.codonUsageModel = CODONUSAGEMODEL_UNIFORMRND;
   }


   /**
    * usefull when you want to use a different codon usage model.
    */
   public ProteinTranslator(ProteinTranslator original,
                            CodonUsageModel codonUsageModel,
                            CodonFrequencyTable table) {
      // The original's translation array is shared, not copied.
      this(codonUsageModel, original.translation, table);
   }


   /**
    * create new ProteinTranslator.
    * @param codonUsageModel the codon usage model
    * @param translation the codon translation table
    * @param table CodonFrequencyTable the frequencyTable to find the highest frequencyed codon
    */
   public ProteinTranslator(CodonUsageModel codonUsageModel,
                            byte[][][] translation,
                            CodonFrequencyTable table) {
      this.alphabetFrom = AlphabetTools.getProteinAlphabet();
      this.alphabetTo = AlphabetTools.getRnaAlphabet();
      this.translation = translation;
      this.codonUsageModel = codonUsageModel;
      this.table = table;
   }


   /**
    * Number of symbols required to enter a translation.
    */

   public int numSymbols() {
      // While a table is set, exactly one protein symbol is taken per call.
      if (translation != null) {
         return 1;

      }
      else {
         return 0;
      }
   }


   /**
    * Method to translate a protein symbol to a codon in the RNA-alphabet
    * @param symbols the protein
    * @return byte[] the byte[]-array for the byte-translation of the specific protein
    */
   public byte[] translate(byte[] symbols) {
      byte[] codon;
      int numSym = numSymbols();
      List<byte[]> possible = new ArrayList<>();

      if (symbols.length != numSym) {
         throw new IllegalArgumentException("This translator translates " + numSym + " symbols at a time, not " + symbols.length);
      }
      else if (translation != null) {
         for (int i = 0; i < numSym; i++) {
            if (symbols[0] == 26) {  // STOP =>  no ambiguity
               continue;
            }
            // The caller's array is overwritten with the synonym, and that value is what gets
            // matched against the table. Symbol 26 keeps its raw value.
            symbols[0] = alphabetFrom.getSynonym(symbols[i]);
            // An ambiguous protein symbol always gets the same fixed codon, bypassing the codon
            // usage model.
            if (symbols[0] >= alphabetFrom.size()) {
               codon = new byte[3];
               codon[0] = 14;
               codon[1] = 14;
               codon[2] = 14;
               return codon;
            }
         }

         // Only indexes 0 to 3 in each position are searched. Each match becomes a fresh array {i,
         // j, k}.
         for (int i = 0; i <= 3; i++) {
            for (int j = 0; j <= 3; j++) {
               for (int k = 0; k <= 3; k++) {
                  if (translation[i][j][k] == symbols[0]) {
                     possible.add(new byte[]{(byte) i, (byte) j, (byte) k});
                  }
               }
            }
         }
         // Failing here keeps the choosers below from ever receiving an empty list.
         if (possible.size() == 0) {
            throw new IllegalArgumentException("Translation of an invalid protein sequence!");
         }
         if (codonUsageModel == CODONUSAGEMODEL_FREQUENCY) {
            return getHighFrequencedCodon(possible);
         }
         else if (codonUsageModel == CODONUSAGEMODEL_UNIFORMRND) {
            return getUniformRndCodon(possible);
         }
         else if (codonUsageModel == CODONUSAGEMODEL_BIASEDRND) {
            return getBiasedRndCodon(possible);
         }
         else {
            // CODONUSAGEMODEL_NONE ends up here. Models are compared by identity, so a new
            // CodonUsageModel with a matching name is also rejected.
            throw new IllegalArgumentException("No valid codon-usage-model for protein-backtranslation!");
         }
      }
      // Reached only when no table is set and the input is empty.
      return null;
   }


   /**
    * Finds the total quantity of counts from the CodonFrequencyTable
    * and returns a codon chosen at random, weighted by its probability.
    * @param possibilities List<byte[]> the possible codons belonging to one protein.
    * @return byte[] the a byte-array indicating the choosen codon.
    */

   public byte[] getBiasedRndCodon(List<byte[]> possibilities) {
      // byte[] keys hash by identity, and each possibility is a distinct array, so none collapse.
      // HashMap key order is unspecified: it changes which codon owns which interval, but not that
      // codon's probability.
      Map<byte[], Integer> codonCounts = new HashMap<>();
      int[][][] count = table.getCounts();
      double sum = 0;
      for (int i = 0; i < possibilities.size(); i++) {
         byte[] current = (byte[]) possibilities.get(i);
         int num = count[current[0]][current[1]][current[2]];
         codonCounts.put(current, num);
         sum = sum + num;
      }

      // A new unseeded Random is created on each call, so choices are not reproducible.
      Random rand = new Random();
      double randProb = rand.nextDouble();  // random 0.00 -1.00
      List<byte[]> keyList = new ArrayList<>(codonCounts.keySet());
      Map<byte[], Double> codonProbs = new HashMap<>();

      for (Iterator<byte[]> i = keyList.iterator(); i.hasNext();) {
         byte[] key = i.next();
         Integer counting = codonCounts.get(key);
         double prob = counting / sum;
         codonProbs.put(key, prob);
      }
      double k = 0;
      List<byte[]> keyProbs = new ArrayList<>(codonProbs.keySet());
      for (Iterator<byte[]> i = keyProbs.iterator(); i.hasNext();) {  // cumulative probability for each codon
         byte[] key = i.next();
         // Cumulative pick: counts 3 and 1 give probabilities 0.75 and 0.25. A draw of 0.8 lies
         // past 0.75, so the second codon visited is chosen.
         if (randProb < ((Double) codonProbs.get(key)).doubleValue() + k) {
            return key;
         }
         else {
            k = k + (((Double) codonProbs.get(key)).doubleValue());
         }
      }
      // Reached when the counts sum to zero, which makes every probability NaN, or when rounding
      // leaves the cumulative total just below the draw.
      return null;
   }


   /**
    * byte[]-array returning a choosen codon by a uniform
    * deviation.choosing the choosen codon happen
    * on a random basis, where each codon in the possibilities-list
    * will be choosen to the same amount of times
    *
    * @return byte[] a random choice of one codon.
    */
   public byte[] getUniformRndCodon(List<byte[]> possibilities) {
      int size = possibilities.size();
      Random rand = new Random();
      // The list is never empty when called from translate, since translate throws first.
      int randInt = rand.nextInt(size);
      return (byte[]) possibilities.get(randInt);
   }

   /**
    * A named strategy for choosing among the codons of an amino acid.
    */
   public static class CodonUsageModel {
      private String codonUsage;

      /**
       * equals is not overridden, so translate matches the shared constants by identity only.
       */
      public CodonUsageModel(String codonUsage) {
         this.codonUsage = codonUsage;
      }

      public String toString() {
         return codonUsage;
      }
   }

   /**
    * Returns the codon with the highest frequency in the CodonFrequencyTable
    * among the possibilities. Codons are indexed as [first][second][third]
    * nucleotide, e.g. {0,0,0} for "AAA".
    * @return byte[] the chosen codon.
    */

   public byte[] getHighFrequencedCodon(List<byte[]> possibilities) {

      List<byte[]> sameFreqList = new ArrayList<>();
      double sameFreq = 0;
      double[][][] freq = table.getFrequencies();
      byte[] current = null;
      double temp = 0;

      for (Iterator<byte[]> i = possibilities.iterator(); i.hasNext();) {

         byte[] pos = i.next();
         // Only a strictly higher frequency replaces current and clears the collected ties. If
         // every frequency is 0, current stays null and the tie branch stores that null first, so
         // null is returned.
         if (freq[pos[0]][pos[1]][pos[2]] > temp) {
            current = pos;
            temp = freq[pos[0]][pos[1]][pos[2]];
            sameFreqList.clear();
         }
         else if (freq[pos[0]][pos[1]][pos[2]] == temp) {
            if (sameFreq == temp) { // fill up the elements, if they are the same
               sameFreqList.add(current); // the first elemet, if items are equal.
               sameFreqList.add(pos);  // the next, if they are equal to the first.
            }
            else if (sameFreq <= temp) {
               sameFreqList.clear();
               sameFreqList.add(pos);
               sameFreq = temp;
            }
         }
      }
      if (sameFreqList.isEmpty()) { // returning the first element !! NOT RANDOM OCCOURENCIES !!
         return current;
      }
      else {
         return sameFreqList.get(0);
      }
   }


   /**
    * decides how to choose codons:
    * CODONUSAGEMODEL_FREQUENCY: the codon with the highest frequency.
    * CODONUSAGEMODEL_UNIFORMRND: the nucleotide is translated
    * to a random codon among the possible coded codons
    * using a uniform probability distribution.
    * CODONUSAGEMODEL_BIASEDRND: the nucleotide is translated to
    * a random codon among the possible codons. using
    * their observed frequency as probability.
    */
   private CodonUsageModel codonUsageModel;


   /**
    * the codon translation table, indexed by the three nucleotides of a codon.
    */
   private byte[][][] translation;


   /**
    * the codon frequency table used by the frequency based models.
    */
   private CodonFrequencyTable table;


}
