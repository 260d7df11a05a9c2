/*
 * Declares the scoring contract used to rank small-RNA alignments and the Score categories they
 * fall into. Each category carries an int value from 0 to 10, and the builder keeps the lowest;
 * fromScore maps a value back to its constant, and getGroup folds related categories into one.
 * Implementations score an alignment from its reference start, end and reference number, and the
 * builder uses getSubScore only to break ties among equal scores.
 */
package com.zalvevio.api.genomics.base.io.rnaseq.smallrna;

public interface SmallRnaMatchScorer
{
  /**
   * Constants are declared in score order, so each ordinal equals its score value, from OTHER_HIGH
   * at 0 to OTHER_LOW at 10.
   */
  enum Score
  {
    /**
     * Ranks best of all, yet it groups with OTHER_LOW and shares its display label, so both Other
     * categories report together.
     */
    OTHER_HIGH("Other", SCORE_OTHER_HIGH, true, false)
            {
              @Override
              public Score getGroup()
              {
                return Score.OTHER_LOW;
              }
            },
    MATURE("Mature 5'", SCORE_MATURE, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE;
              }
            },
    MATURE_SUPER("Mature 5' super", SCORE_MATURE_SUPER, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE;
              }
            },
    MATURE_SUB("Mature 5' sub", SCORE_MATURE_SUB, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE;
              }
            },
    MATURE_SUB_SUPER("Mature 5' sub/super", SCORE_MATURE_SUB_SUPER, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE;
              }
            },
    MATURE_STAR("Mature 3'", SCORE_MATURE_STAR, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE_STAR;
              }
            },
    MATURE_STAR_SUPER("Mature 3' super", SCORE_MATURE_STAR_SUPER, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE_STAR;
              }
            },
    MATURE_STAR_SUB("Mature 3' sub", SCORE_MATURE_STAR_SUB, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE_STAR;
              }
            },
    MATURE_STAR_SUB_SUPER("Mature 3' sub/super", SCORE_MATURE_STAR_SUB_SUPER, true, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.MATURE_STAR;
              }
            },
    PRECURSOR("Precursor", SCORE_PRECURSOR, false, true)
            {
              @Override
              public Score getGroup()
              {
                return Score.PRECURSOR;
              }
            },
    OTHER_LOW("Other", SCORE_OTHER_LOW, true, false)
            {
              @Override
              public Score getGroup()
              {
                return Score.OTHER_LOW;
              }
            },;

    /**
     * Display label, separate from the built-in Enum.name(), which still returns the constant's
     * identifier.
     */
    public final String name;
    public final int score;
    public final boolean isSpecial;
    /**
     * isMirBase is false only for OTHER_HIGH and OTHER_LOW, and isSpecial is false only for
     * PRECURSOR.
     */
    public final boolean isMirBase;


    private Score(String name,
                  int score,
                  boolean isSpecial,
                  boolean isMirBase)
    {
      this.name = name;
      this.score = score;
      this.isSpecial = isSpecial;
      this.isMirBase = isMirBase;
    }

    /**
     * Maps the four MATURE variants to MATURE, the four MATURE_STAR variants to MATURE_STAR,
     * PRECURSOR to itself and both Other constants to OTHER_LOW.
     */
    public abstract Score getGroup();

    /**
     * The switch works because the int constants are compile-time constants. Any value outside 0
     * to 10 throws IllegalArgumentException: fromScore(3) gives MATURE_SUB, and fromScore(11)
     * throws.
     */
    public static Score fromScore(int score)
    {
      try
      {
        switch (score)
        {
          case SCORE_OTHER_HIGH:
            return OTHER_HIGH;
          case SCORE_MATURE:
            return MATURE;
          case SCORE_MATURE_SUB:
            return MATURE_SUB;
          case SCORE_MATURE_SUPER:
            return MATURE_SUPER;
          case SCORE_MATURE_SUB_SUPER:
            return MATURE_SUB_SUPER;
          case SCORE_MATURE_STAR:
            return MATURE_STAR;
          case SCORE_MATURE_STAR_SUB:
            return MATURE_STAR_SUB;
          case SCORE_MATURE_STAR_SUPER:
            return MATURE_STAR_SUPER;
          case SCORE_MATURE_STAR_SUB_SUPER:
            return MATURE_STAR_SUB_SUPER;
          case SCORE_PRECURSOR:
            return PRECURSOR;
          case SCORE_OTHER_LOW:
            return OTHER_LOW;
        }
        throw new IllegalArgumentException("Unknown score: " + score);
      }
      catch (IllegalArgumentException e)
      {
        throw e;
      }
    }
  }


  // Score values for small-RNA annotation; a lower score is a better match
  public static final int SCORE_OTHER_HIGH = 0;
  /**
   * Each value is one above the previous one. Inserting a new category here shifts every later
   * value, so the enum order and fromScore must change with it.
   */
  public static final int SCORE_MATURE = SCORE_OTHER_HIGH + 1;
  public static final int SCORE_MATURE_SUPER = SCORE_MATURE + 1;
  public static final int SCORE_MATURE_SUB = SCORE_MATURE_SUPER + 1;
  public static final int SCORE_MATURE_SUB_SUPER = SCORE_MATURE_SUB + 1;
  public static final int SCORE_MATURE_STAR = SCORE_MATURE_SUB_SUPER + 1;
  public static final int SCORE_MATURE_STAR_SUPER = SCORE_MATURE_STAR + 1;
  public static final int SCORE_MATURE_STAR_SUB = SCORE_MATURE_STAR_SUPER + 1;
  public static final int SCORE_MATURE_STAR_SUB_SUPER = SCORE_MATURE_STAR_SUB + 1;
  public static final int SCORE_PRECURSOR = SCORE_MATURE_STAR_SUB_SUPER + 1;
  public static final int SCORE_OTHER_LOW = SCORE_PRECURSOR + 1;

  /**
   * Returns the category for an alignment from start to end on reference refNumber; the builder
   * passes the reference position and the end computed from the match data.
   */
  Score getScore(int start, int end, int refNumber);

  /**
   * A finer rank where lower wins, which the builder consults only for alignments tied on
   * getScore.
   */
  int getSubScore(int start, int end, int refNumber);
}
