package com.zalvevio.structure.base.algorithms.structuralalignment;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;

import java.util.List;

/**
 * Implementation of the Matcher interface to be used in Structural Alignment.
 * The WeightedSequenceMatcher is instantiated with a List of booleans that is used to give extra weight
 * to the score of pairs at certain positions of the second sequence.
 */
public class WeightedSequenceMatcher implements Matcher {
  protected Sequence sequence1 = null;
  protected Sequence sequence2 = null;
  protected int[][] scoreMatrix;
  protected List<Boolean> weightings;//marks the positions of the second sequence whose pair scores get extra weight
  protected byte[] symbol1 = null;
  protected byte[] symbol2 = null;


  public WeightedSequenceMatcher(int[][] scoreMatrix, List<Boolean> weightings) {

    this.scoreMatrix = scoreMatrix;
    this.weightings = weightings;
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#setSequenceOne(java.lang.Object)
   */
  @Override
  public void setSequenceOne(Object sequence) {
    this.sequence1 = (Sequence) sequence;
    // Sequences must be set before the length and score methods are called, since those read
    // symbol1 and symbol2.
    symbol1 = getBytes(sequence1);
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#setSequenceTwo(java.lang.Object)
   */
  @Override
  public void setSequenceTwo(Object sequence) {
    this.sequence2 = (Sequence) sequence;
    symbol2 = getBytes(sequence2);
  }

  /*
   * Resolves synonyms, then replaces every symbol that is out of bounds for the current alphabet
   * by the symbol index equal to the alphabet size.
   */
  private byte[] getBytes(Sequence sequence) {
    Alphabet alpha = sequence.getAlphabet();
    byte maxSym = (byte) alpha.size();
    byte[] bytes = sequence.getSymbols();
    // Synonyms are resolved in place on the array returned by getSymbols.
    alpha.resolveSynonyms(bytes);
    for (int i = 0; i < bytes.length; i++) {
      // A symbol equal to maxSym is kept, and values outside 0..maxSym become maxSym. Each
      // scoreMatrix dimension must therefore have at least alpha.size() + 1 entries.
      if (bytes[i] < 0 || bytes[i] > maxSym) {
        bytes[i] = maxSym;
      }
    }
    return bytes;
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#getLengthOne()
   */
  @Override
  public int getLengthOne() {
    return symbol1.length;
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#getLengthTwo()
   */
  @Override
  public int getLengthTwo() {
    return symbol2.length;
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#getScore(int, int)
   */
  @Override
  public int getScore(int x, int y) {
    // Weights follow positions of the second sequence only, so weightings needs at least
    // getLengthTwo() entries. A weighted pair with matrix score 3 scores 300, which makes such
    // positions dominate the alignment.
    int factor = weightings.get(y).booleanValue() ? 100 : 1;//Multiply the score by 100 if weight is set for this position
    return factor * scoreMatrix[symbol1[x]][symbol2[y]];
  }

  /**
   * @see com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher#getAlignment(int[], boolean [][])
   */
  @Override
  public Object getAlignment(int[] startPositions, boolean[][] residues) {
    return FactoryManager.getInstance().getAlignmentFactory().createAlignment(new Sequence[]{sequence1, sequence2}, startPositions, residues);
  }

}
