package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Immutable cutter with precomputed cut site offsets.
 *
 */
public final class SimpleCutter implements Cutter {

  /**
   * Pattern matched by the cutter.
   */
  private final AlphabetPattern pattern;

  /**
   * Cut site offset on strand matching pattern.
   */
  private final int cutOnPatternStrand;

  /**
   * Cut site offset on strand complementary to pattern.
   */
  private final int cutOnOtherStrand;

  /**
   * Flag indicating whether the cutter is palindromic.
   */
  private final boolean palindromic;


  /**
   * Construct instance.
   *
   * @param pattern the pattern as a byte array in DNA alphabet
   * @param cutOnPatternStrand the cut offset on the strand matching the pattern
   * @param cutOnOtherStrand the cut offset on the strand complementary to the pattern
   * @throws NullPointerException if pattern is null
   * @throws IllegalArgumentException if pattern is invalid
   */
  public SimpleCutter(byte[] pattern, int cutOnPatternStrand, int cutOnOtherStrand) {
    // The byte and CharSequence constructors compile the pattern identically: DNA alphabet, GTE
    // match mode and an undefined strand.
    this(AlphabetPattern.compile(pattern, AlphabetTools.getDnaAlphabet(), AlphabetPattern.MatchMode.GTE,
            Region.Strand.UNDEFINED), cutOnPatternStrand, cutOnOtherStrand);
  }


  /**
   * Construct instance.
   *
   * @param pattern the pattern as a character sequence in DNA alphabet
   * @param cutOnPatternStrand the cut offset on the strand matching the pattern
   * @param cutOnOtherStrand the cut offset on the strand complementary to the pattern
   * @throws NullPointerException if pattern is null
   * @throws IllegalArgumentException if pattern is invalid
   */
  public SimpleCutter(CharSequence pattern, int cutOnPatternStrand, int cutOnOtherStrand) {
    this(AlphabetPattern.compile(pattern, AlphabetTools.getDnaAlphabet(), AlphabetPattern.MatchMode.GTE,
            Region.Strand.UNDEFINED), cutOnPatternStrand, cutOnOtherStrand);
  }


  /**
   * Construct instance.
   *
   * @param pattern the pattern to match
   * @param cutOnPatternStrand the cut offset on the strand matching the pattern
   * @param cutOnOtherStrand the cut offset on the strand complementary to the pattern
   * @throws NullPointerException if pattern is null
   * @throws IllegalArgumentException if cuts are not symmetric and pattern alphabet not complementable
   */
  public SimpleCutter(AlphabetPattern pattern, int cutOnPatternStrand, int cutOnOtherStrand) {
    // This explicit check fails before pattern.alphabet() is called below.
    if (pattern == null) {
      throw new NullPointerException();
    }
    // Staggered cuts need a complementable alphabet to define the other strand. Equal (blunt)
    // offsets are accepted for any alphabet.
    if (cutOnPatternStrand != cutOnOtherStrand && !pattern.alphabet().isComplementable()) {
      throw new IllegalArgumentException("Cannot cut strands differently when alphabet is not complementable");
    }
    this.pattern = pattern;
    this.cutOnPatternStrand = cutOnPatternStrand;
    this.cutOnOtherStrand = cutOnOtherStrand;
    // Both the pattern and the cut positions must mirror. For example, a pattern of length 6 with
    // offsets 1 and 5 qualifies, because 1 == 6 - 5.
    this.palindromic = this.pattern.isPalindromic()
            && cutOnPatternStrand == this.pattern.length() - cutOnOtherStrand;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int cutOffset(boolean onPatternStrand) {
    // Offsets are returned exactly as given to the constructor, with no normalisation.
    return onPatternStrand ? cutOnPatternStrand : cutOnOtherStrand;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int minCutOffset() {
    return Math.min(cutOnPatternStrand, cutOnOtherStrand);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int maxCutOffset() {
    return Math.max(cutOnPatternStrand, cutOnOtherStrand);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public AlphabetPattern pattern() {
    return pattern;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPalindromic() {
    return palindromic;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isBlunt() {
    // Blunt means both strands are cut at the same offset.
    return cutOnPatternStrand == cutOnOtherStrand;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "SimpleCutter[" + pattern.patternString() + ", " + cutOnPatternStrand + ", " + cutOnOtherStrand + "]";
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SimpleCutter)) {
      return false;
    }
    SimpleCutter other = (SimpleCutter) obj;
    // The palindromic flag is left out because it follows from the pattern and the two offsets,
    // which are compared.
    return cutOnPatternStrand == other.cutOnPatternStrand && cutOnOtherStrand == other.cutOnOtherStrand
            && pattern.equals(other.pattern);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // The hash uses the same three fields as equals, so equal cutters hash equally.
    int result = 19;
    result = 31 * result + cutOnPatternStrand;
    result = 31 * result + cutOnOtherStrand;
    result = 31 * result + pattern.hashCode();
    return result;
  }
}
