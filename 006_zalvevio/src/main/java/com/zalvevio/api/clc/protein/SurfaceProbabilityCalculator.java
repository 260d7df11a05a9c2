package com.zalvevio.api.clc.protein;

import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains the method for calculating the surface probability prediction.
 */
public class SurfaceProbabilityCalculator {

  /**
   * Dividing by 0.37 six times scales the product of six residue values, so six values of 0.37
   * give 1.0.
   */
  static final double POW = Math.pow(.37, -6);
  private float max = -1;
  private float fraction;

  /**
   * Get the maximum value found from last calculation.
   *
   * @return the maximum normalised score
   */
  public float getMax() {
    return max;
  }

  /**
   * Score a residue.
   * @param residue the residue
   * @return a score in the range [0;1], or NaN for an unknown residue
   */
  protected float getResidueValue(byte residue) {
    switch (residue) {
      case 0:
        return 0.49f;
      case 1:
        return 0.26f;
      case 2:
        return 0.78f;
      case 3:
        return 0.84f;
      case 4:
        return 0.42f;
      case 5:
        return 0.48f;
      case 6:
        return 0.66f;
      case 7:
        return 0.34f;
      case 8:
        return 0.97f;
      case 9:
        return 0.40f;
      case 10:
        return 0.48f;
      case 11:
        return 0.81f;
      case 12:
        return 0.75f;
      case 13:
        return 0.84f;
      case 14:
        return 0.95f;
      case 15:
        return 0.65f;
      case 16:
        return 0.70f;
      case 17:
        return 0.36f;
      case 18:
        return 0.51f;
      case 19:
        return 0.76f;
      default:
        return Float.NaN;
    }
  }

  /**
   * Calculate the per position score(s).
   *
   * @param sequence the protein sequence to score
   * @return the normalised score for each position
   */
  public float[] calcValue(ProteinSequence sequence) {
    float[] res = new float[sequence.getLength()];
    float sum = 0;
    // Positions that are never scored, the first two and last three, stay 0 here and remain 0
    // after scaling unless fraction is 0.
    Arrays.fill(res, 0f);

    // The first two and last three positions are skipped, since each score needs a window of
    // 6 consecutive positions
    for (int position = 2; position < sequence.getLength() - 3; position++) {
      // calculate the value (probability)
      double fac = 1;
      // The window covers positions position-2 up to position+4, and the score is the product of
      // their residue values.
      final MovableByteIterator nonSynonymousIterator = getNonSynonymousIterator(sequence.getAlphabet(), sequence.getSymbolIterator(position-2, position + 4)) ;
      while (nonSynonymousIterator.hasNext()) {
        byte b = nonSynonymousIterator.next();
        // An unknown residue returns NaN, which makes fac, this score and max all NaN.
        float residueValue = getResidueValue(b);
        fac *= residueValue;
      }
      float f = (float) (fac * POW);
      max = Math.max(max, f);
      sum += f;
      res[position] = f;
    }
    // This divides by the number of scored positions, length-5, so the scores average 1.0
    // afterwards. For example, at length 10 with a sum of 10, fraction is 2. At length 5 the
    // divisor is 0.
    fraction = sum / (sequence.getLength() - 5);
    max = max / fraction;
    for (int i = 0; i < res.length; i++) {
      res[i] /= fraction;
    }
    return res;
  }

  public MovableByteIterator getNonSynonymousIterator(final Alphabet alphabet, final MovableByteIterator iterator) {
    return new MovableByteIterator() {
      public boolean hasNext() {
        return iterator.hasNext();
      }

      public byte next() {
        byte sym = iterator.next();
        byte synonym = alphabet.getSynonym(sym);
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
