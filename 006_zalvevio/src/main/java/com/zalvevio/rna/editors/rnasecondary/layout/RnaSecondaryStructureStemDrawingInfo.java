package com.zalvevio.rna.editors.rnasecondary.layout;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Information about a stem.
 */
public interface RnaSecondaryStructureStemDrawingInfo extends RnaSecondaryStructureElementDrawingInfo {
  /**
   * Tells where this stem is flowing out of the attached loop.
   * Does not compensate for pre-rotation at ends.
   *
   * @return The angle of the stem as it flows out of its loop, measured in radians in the usual mathematical manner;
   *         0 pointing east, pi/2 north, pi west, or 3pi/2 south.
   */
  double getAngle();

  /**
   * Gets the binding shape at the given side of the stem.
   *
   * @param side 0 lower left, 1 lower right, 2 upper right, 3 upper left
   */
  Shape getBindingShape(int side);

  /**
   * Gets where the upper strand meets the loop.
   */
  Point2D getUpperAnchor(boolean scaled);

  /**
   * Gets where the lower strand meets the loop.
   */
  Point2D getLowerAnchor(boolean scaled);

  /**
   * Gets where the upper strand meets the lower strand (at the hairpin end).
   */
  Point2D getUpperHandle(boolean scaled);

  /**
   * Gets where the upper strand meets the lower strand (at the hairpin end).
   */
  Point2D getLowerHandle(boolean scaled);
}
