/*
 * Computes a per-residue flexibility profile for a protein sequence. calc reduces each symbol to a
 * single residue index, then bla remaps those indices and scores each position with a weighted
 * seven-residue window. The scaling table for each residue is chosen by how many of its neighbours
 * have a remapped index of 10 or more. calc then fills the unscored ends with the smallest
 * positive score and records the extremes in max and min, which getMax and getMin return.
 */
package com.zalvevio.api.clc.protein;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.List;

public class ChainFlexibilityCalculator {

  /**
   * Maps a protein alphabet index to the row used in the bnorm tables; bla applies it in place,
   * overwriting the caller's array.
   */
  private final byte[] toFortranIndices = { 10, 17, 4, 5, 16, 2, 12, 15, 0, 11, 19, 8, 3, 6, 9, 1, 7, 13, 18, 14 };

  // b-factor scaling factor for residues with no neighbouring gaps
  private final double[] bnorm0 = { 1.093, 1.169, 1.142, 1.055, 1.033, 1.094, 1.165, 1.073, 1.117, 1.038, 1.041, 0.967, 0.982, 0.982, 0.961, 1.002, 0.930, 0.960, 0.925, 0.947 };
  // b-factor scaling factor for residues in gap +/- 1 position
  private final double[] bnorm1 = { 1.082, 1.048, 1.042, 1.085, 1.089, 1.036, 1.028, 1.051, 1.006, 1.028, 0.946, 0.961, 0.952, 0.927, 0.930, 0.892, 0.912, 0.878, 0.917, 0.862 };
  // b-factor scaling factor for residues in gap +/- 2 positions
  private final double[] bnorm2 = { 1.057, 0.923, 0.923, 0.932, 0.932, 0.933, 0.885, 0.934, 0.930, 0.901, 0.982, 0.921, 0.894, 0.913, 0.837, 0.872, 0.914, 0.925, 0.803, 0.804 };
  /**
   * The weights sum to 4.0, so dividing by 4 in bla makes each score a weighted average; seven
   * factors of 1.0 give 1.0.
   */
  private final double[] wt = { 0.25, 0.5, 0.75, 1.0, 0.75, 0.5, 0.25}; // scanning window weights

  private float max = 0, min = 0;

  public ChainFlexibilityCalculator() {
  }

  public float[] calc(Sequence s) {
    Alphabet alphabet = AlphabetTools.getProteinAlphabet();
    byte[] b = new byte[s.getLength()];
    int q = 0;

    final MovableByteIterator nonSynonymousIterator = getNonSynonymousIterator(s.getAlphabet(), s.getSymbolIterator()) ;
    while (nonSynonymousIterator.hasNext()) {
      byte sym = nonSynonymousIterator.next();
      byte synonym = alphabet.getSynonym(sym);
      // Symbols outside the plain residue range stand for several residues; the first residue
      // listed is used.
      if (synonym >= alphabet.size()) {
        List<Integer> l = alphabet.getResidues(synonym);
        synonym = (byte) l.get(0).intValue();
      }
      b[q++] = synonym;
    }

    double[] val = bla(b);
    float[] res = new float[val.length];
    // Reset on each call so only positive scores from this sequence set the floor.
    min = Float.MAX_VALUE;
    for (int i = 0; i < res.length; i++) {
      res[i] = (float) val[i];
      max = Math.max(max, res[i]);
      if (res[i] > 0) {
        min = Math.min(min, res[i]);
      }
    }
    for (int i = 0; i < res.length; i++) {
      // Positions bla leaves at zero, the first four and the last four, take the smallest positive
      // score.
      res[i] = res[i] == 0 ? min : res[i];
    }
    return res;
  }

  public double[] bla(byte[] symbols) {
    for (int i = 0; i < symbols.length; i++) {
      symbols[i] = toFortranIndices[symbols[i]];
    }
    final int[] nayb = new int[symbols.length]; // check residue position for neighbouring gaps

    for (int i = 1; i < symbols.length - 1; i++) {
      // One neighbour at 10 or above selects bnorm1, both select bnorm2; the first and last
      // positions stay at 0.
      if (symbols[i - 1] >= 10 || symbols[i + 1] >= 10) {
        nayb[i] = 1;
      }
      if (symbols[i - 1] >= 10 && symbols[i + 1] >= 10) {
        nayb[i] = 2;
      }
    }
    double[] bscan = new double[7]; // scanning window
    double[] fpred = new double[symbols.length];
    int index;
    int nj;
    // The window spans i-3 to i+3. For length 12, i runs 4 to 7 and reads indices 1 to 10, so the
    // ends are never read.
    for (int i = 4; i < symbols.length - 4; i++) {
      for (int j = 0; j < 7; j++) {
        index = i - 3 + j;
        nj = symbols[index];
        if (nayb[index] == 0) {
          bscan[j] = bnorm0[nj]; // no gap
        }
        if (nayb[index] == 1) {
          bscan[j] = bnorm1[nj]; // one gap
        }
        if (nayb[index] == 2) {
          bscan[j] = bnorm2[nj]; // two gaps
        }
        fpred[i] += bscan[j] * wt[j] / 4;
      }
    }
    return fpred;
  }

  public float getMax() {
    return max;
  }

  public float getMin() {
    return min;
  }

  public MovableByteIterator getNonSynonymousIterator(final Alphabet alphabet, final MovableByteIterator iterator) {
    return new MovableByteIterator() {
      public boolean hasNext() {
        return iterator.hasNext();
      }

      public byte next() {
        byte sym = iterator.next();
        byte synonym = alphabet.getSynonym(sym);
        // Same ambiguity resolution as in calc.
        if (synonym >= alphabet.size()) {
          List<Integer> l = alphabet.getResidues(synonym);
          synonym = (byte) l.get(0).intValue();
        }
        return synonym;
      }

      public void moveTo(int position) {
        iterator.moveTo(position);
      }

      public int getPosition() {
        return iterator.getPosition();
      }
    };
  }
}
