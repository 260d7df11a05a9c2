/*
 * Drawing info for a link element, with its stem angle and center available raw or transformed.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import java.awt.geom.Point2D;

/**
 * Information about a link.
 */
public interface RnaSecondaryStructureLinkDrawingInfo extends RnaSecondaryStructureElementDrawingInfo {

  double getMainStemAngle(boolean transform);

  Point2D getCenter(boolean transform);
}
