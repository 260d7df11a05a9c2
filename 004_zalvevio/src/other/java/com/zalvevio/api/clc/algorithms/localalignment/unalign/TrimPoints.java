/*
 * Immutable pair of trim amounts, in alignment columns, for the 5' and 3' ends of a local
 * alignment. The static factories turn wanted start and end coordinates on the main or match
 * sequence into these column counts by moving a LocalCursor, so they change that cursor's
 * position. BasicLocalAlignmentTrimmer then reads the counts to cut the alignment.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;

public final class TrimPoints {
  private final int fivePrimeAlign;
  private final int threePrimeAlign;
  private static final TrimPoints NO_TRIM = new TrimPoints(0, 0);

  public TrimPoints(int fivePrimeAlign, int threePrimeAlign) {
    this.fivePrimeAlign = fivePrimeAlign;
    this.threePrimeAlign = threePrimeAlign;
  }

  /**
   * Only zero counts as no trim, so negative values are treated as a trim here.
   */
  public boolean nothingToTrim() {
    try {
      if (fivePrimeAlign != 0)
        return false;
      if (threePrimeAlign != 0)
        return false;
      return true;
    } catch (IllegalArgumentException e) {
      throw passThrough(e);
    }
  }

  public static TrimPoints noTrim() {
    return NO_TRIM;
  }

  /**
   * A start equal to the cursor's main start gives no 5' trim. Otherwise the cursor moves to the
   * position before the start, and the column after it is the trim; for example, column 6 gives 7.
   */
  public static TrimPoints fromMainPos(LocalCursor cursor, int startMainPos, int endMainPos) {
    int startMatchAlignPos = 0;

    if (startMainPos != cursor.mainStart()) {
      try {
        if (cursor.mainEnd() <= startMainPos) {
          throw new IllegalArgumentException("The startMainPos is after the cursor's main end");
        }
      } catch (IllegalArgumentException e) {
        throw passThrough(e);
      }
      cursor.moveToMain(startMainPos - 1);
      startMatchAlignPos = cursor.localAlignmentPosition() + 1;
    }

    int endMatchAlignPos = 0;
    if (endMainPos != cursor.mainEnd()) {
      try {
        if (endMainPos <= cursor.mainStart()) {
          throw new IllegalArgumentException("The endMainPos is not after the cursor's main start");
        }
      } catch (IllegalArgumentException e) {
        throw passThrough(e);
      }
      // The 3' trim is the number of columns from endMainPos to the cursor length; for example,
      // length 50 with endMainPos at column 40 gives 10.
      cursor.moveToMain(endMainPos);
      endMatchAlignPos = cursor.length() - cursor.localAlignmentPosition();
    }

    return new TrimPoints(startMatchAlignPos, endMatchAlignPos);
  }

  /**
   * This works the same way as fromMainPos, but with match-sequence coordinates.
   */
  public static TrimPoints fromMatchPos(LocalCursor cursor, int startMatchPos, int endMatchPos) {
    int startMatchAlignPos = 0;

    if (startMatchPos != cursor.matchStart()) {
      try {
        if (cursor.matchEnd() <= startMatchPos) {
          throw new IllegalArgumentException("The startMatchPos is after the cursor's match end");
        }
      } catch (IllegalArgumentException e) {
        throw passThrough(e);
      }
      cursor.moveToMatch(startMatchPos - 1);
      startMatchAlignPos = cursor.localAlignmentPosition() + 1;
    }

    int endMatchAlignPos = 0;
    if (endMatchPos != cursor.matchEnd()) {
      try {
        if (endMatchPos <= cursor.matchStart()) {
          throw new IllegalArgumentException("The endMatchPos is not after the cursor's match start");
        }
      } catch (IllegalArgumentException e) {
        throw passThrough(e);
      }
      cursor.moveToMatch(endMatchPos);
      endMatchAlignPos = cursor.length() - cursor.localAlignmentPosition();
    }

    return new TrimPoints(startMatchAlignPos, endMatchAlignPos);
  }

  public int getFivePrimeTrim() {
    return fivePrimeAlign;
  }

  public int getThreePrimeTrim() {
    return threePrimeAlign;
  }

  @Override
  public String toString() {
    return "TrimPoints [fivePrimeAlign=" + fivePrimeAlign + ", threePrimeAlign=" + threePrimeAlign + "]";
  }

  /**
   * The argument is returned unchanged, so the catch blocks rethrow the original exception.
   */
  private static IllegalArgumentException passThrough(IllegalArgumentException argumentException) {
    return argumentException;
  }

}
