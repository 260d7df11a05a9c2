package com.zalvevio.api.clc.algorithms.variation;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Tools for shifting insertion of sequence into an alternative, equivalent
 * form.
 */
class DnaChangeInsertionShifter extends DnaChangeHelperBase {

  /**
   * Attempts to shift an insertion to a canonical form so that two or more
   * equivalent forms of the same insertion are interpreted as one. The
   * direction of the shift depends on the strand.
   */
  public static DnaChangeInsertionShift shiftInsertion(SymbolSource seq, byte[] data, int position, boolean isMinusStrand) {

    // Get the replacement defined on the plus strand:
    byte[] plusStrandVariant = getPlusStrandVariant(data, isMinusStrand);

    // If there is no shift on the plus strand do nothing, otherwise use the
    // shift found in the direction given by the strand.
    DnaChangeInsertionShift shiftOnPlusStrand = tryShiftInsertion(seq, plusStrandVariant, position, ShiftingDirection.byMinusStrand(isMinusStrand));
    // A null result means not even a one-base slide was valid in the strand's direction, so the
    // insertion stays where it is.
    if (shiftOnPlusStrand != null) {
      return shiftOnPlusStrand;
    }
    // The default interpretation does not involve a shift
    return DnaChangeInsertionShift.noShift();
  }

  private static DnaChangeInsertionShift tryShiftInsertion(SymbolSource seq,
          byte[] plusStrandVariant,
          int position,
          ShiftingDirection direction) {
    // The exception below is reached only for a direction other than BACKWARD or FORWARD.
    switch (direction) {
      case BACKWARD:
        return slideBackwards(seq, plusStrandVariant, position);
      case FORWARD:
        return slideForwards(seq, plusStrandVariant, position);
    }
    throw new IllegalArgumentException("Invalid shifting direction " + direction);
  }

  /**
   * Slide insertion backwards to its first appearance. Returns a shift
   * representing the minimal backward shift position and its accompanying
   * variant, or null if no backward slide is possible.
   */
  private static DnaChangeInsertionShift slideBackwards(SymbolSource seq, byte[] insertion, int position) {
    // Stays null when a one-base slide is already invalid, or when maxShift is 0.
    DnaChangeInsertionShift minimalBackwardSlide = null;

    // Limit the shift by the insertion length and its repetition length:
    int maxShift = Math.min(insertion.length - 1, getRepetitionLengthOfSelf(insertion));

    // Shifts are tried in increasing order and the first invalid one stops the loop, so the last
    // valid shift kept is the furthest slide. Example: a four-base insertion allows at most three
    // shifts, and a one-base insertion allows none.
    for (int shift = 1; shift <= maxShift; shift++) {
      if (isValidSlideBackwards(seq, position, insertion, shift)) {
        // Backward slides are recorded with a negative shift.
        minimalBackwardSlide = DnaChangeInsertionShift.cycled(-shift, getVariantCycledBackwards(insertion, shift));
      } else {
        // Not possible to continue this shift type:
        break;
      }
    }
    return minimalBackwardSlide;
  }

  /**
   * Slide insertion forwards to its last appearance by assuming a cycled form
   * for each possible cycling and looking if the reference can be matched with
   * the given cycling. Returns null if no forward slide is possible.
   */
  private static DnaChangeInsertionShift slideForwards(SymbolSource seq, byte[] insertion, int position) {
    DnaChangeInsertionShift minimalForwardShift = null;
    // Forward slides are capped only by the insertion length, not by getRepetitionLengthOfSelf.
    int maxShift = insertion.length - 1;
    for (int shift = 1; shift <= maxShift; shift++) {
      if (isValidSlideForwards(seq, position, insertion, shift)) {
        minimalForwardShift = DnaChangeInsertionShift.cycled(shift, getVariantCycledForwards(insertion, shift));
      } else {
        // Not possible to continue this shift type:
        break;
      }
    }

    return minimalForwardShift;
  }
}
