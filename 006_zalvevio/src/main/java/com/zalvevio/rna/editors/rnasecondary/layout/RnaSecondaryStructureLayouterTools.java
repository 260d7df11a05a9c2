/*
 * Converts between a loop arc's start angle and the direction of a stem attached to it, for child
 * and parent stems, in radians. Each start-angle method inverts its matching direction method: a
 * start of π with a stem arc of π/2 gives a child direction of 3π/4, which maps back to π.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

public final class RnaSecondaryStructureLayouterTools {

  private RnaSecondaryStructureLayouterTools() {}

  public static double getChildStemDirection(double loopArcStartAngle, double stemArcAngle) {
    return loopArcStartAngle - stemArcAngle / 2;
  }

  /**
   * Same as the child case but turned by π. A start of 0 with an arc of π/2 gives 3π/4.
   */
  public static double getParentStemDirection(double loopArcStartAngle, double stemArcAngle) {
    return (loopArcStartAngle + Math.PI) - stemArcAngle / 2;
  }

  public static double getStartAngleAtChildStem(double childStemDirection, double stemArcAngle) {
    return childStemDirection + stemArcAngle / 2;
  }

  public static double getStartAngleAtParentStem(double parentStemDirection, double stemArcAngle) {
    return parentStemDirection - Math.PI + stemArcAngle / 2;
  }
}
