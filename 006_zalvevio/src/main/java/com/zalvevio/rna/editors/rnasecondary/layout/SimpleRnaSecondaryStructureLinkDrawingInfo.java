/*
 * Lays out a link's opening and closing units as two arcs around a shared center, each symbol
 * spaced deltaAngle apart. The constructor registers itself on the link, builds an arc position
 * provider per unit and hands both to the inherited transform handling. Angle and point queries
 * add the element's transform on request, and rotations reported by a child are applied to the
 * link itself.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.ArcPlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLinkElement;

import java.awt.geom.Point2D;

public final class SimpleRnaSecondaryStructureLinkDrawingInfo extends AbstractRnaSecondaryStructureElementDrawingInfo implements RnaSecondaryStructureLinkDrawingInfo {

  private final RnaSecondaryStructureLinkElement link;
  private final Point2D center;
  /**
   * Index 0 is the opening side and 1 the closing side. The array passed by the caller is kept as
   * is, not copied.
   */
  private final double[] startAngles;
  private final double deltaAngle;
  private final double stemAngle;
  private final TransformablePlanePositionProvider openingPositionProvider;
  private final TransformablePlanePositionProvider closingPositionProvider;

  public SimpleRnaSecondaryStructureLinkDrawingInfo(RnaSecondaryStructureLinkElement link, Point2D center, double[] startAngle, double DELTA_ANGLE, double stemAngle, double radius) {
    this.link = link;
    this.center = center;
    //Translate between RnaSecondaryStructureElement and RnaSecondaryStructureElementDrawingInfo
    link.setDrawingInfo(this);
    startAngles = startAngle;
    // Changes the caller's array too: the opening arc starts one delta later than the value given.
    startAngle[0] += DELTA_ANGLE;
    deltaAngle = DELTA_ANGLE;
    this.stemAngle = stemAngle;
    openingPositionProvider = new ArcPlanePositionProvider(link.getOpeningUnit().getSequencePositionStart(), true,
      link.getOpeningUnit().getSequencePositionEnd(), false, center, radius, startAngle[0], DELTA_ANGLE);
    // The closing provider ends one position before the closing unit's end, unlike the opening
    // provider.
    closingPositionProvider = new ArcPlanePositionProvider(link.getClosingUnit().getSequencePositionStart(), false,
      link.getClosingUnit().getSequencePositionEnd() - 1, true, center, radius, startAngle[1], DELTA_ANGLE);
    setTransformsOnPositionProvider(openingPositionProvider);
    setTransformsOnPositionProvider(closingPositionProvider);
  }

  public double getMainStemAngle(boolean transform) {
    // Uses the same formula as getChildStemDirection. For example, startAngles[1] = π and
    // stemAngle = π/2 give 3π/4 before any transform.
    double angle = startAngles[1] - stemAngle / 2;
    return transform ? transform(angle) : angle;
  }

  public Point2D getCenter(boolean transform) {
    // The stored center is cloned, so transforming the result never moves this link.
    Point2D rc = (Point2D) center.clone();
    transform(rc, transform);
    return rc;
  }

  public double getAngleOfOutsideNormalAtSymbolPosition(int side, int alpha) {
    // Symbol alpha lies (1 + alpha) deltas past the side's start angle. For example, a start of
    // 1.0, a delta of 0.2 and alpha 2 give 1.6, then the transform is applied.
    return transform(startAngles[side] + deltaAngle * (1 + alpha));
  }

  public boolean isInside(double px, double py) {
    // Links never report a hit.
    return false;
  }

  public RnaSecondaryStructureElement getElement() {
    return link;
  }

  public void rotationSuperPosedOnChild(BoundedRotation rotation, RnaSecondaryStructureElement child) {
    // A child's superposed rotation is applied to the link as a whole, and a child's commit
    // commits it here.
    superPoseRotation(rotation);
  }

  public void rotationCommittedOnChild() {
    commitSuperPosedRotation();
  }

  public PlanePositionProvider getPlanePositionProvider(int side) {
    // Any side other than 0 gets the closing provider.
    return side == 0 ? openingPositionProvider : closingPositionProvider;
  }

  public String toString() {
    return "SimpleRnaSecondaryStructureLinkDrawingInfo";
  }
}
