/*
 * Drawing info for a loop, giving its center, scalable radius, distortion bounds per index and the
 * angle of an attached stem.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;

import java.awt.geom.Point2D;

/**
 * Information about a loop.
 */
public interface RnaSecondaryStructureLoopDrawingInfo extends RnaSecondaryStructureElementDrawingInfo {
  Point2D getCenter(boolean scaled);

  double getScalableRadius();

  AngleBounds getDistortInterval(int index);

  double getAngleOfStem(RnaSecondaryStructureElement stem);
}
