/*
 * Describes the layout state of one RNA secondary-structure element as an AffineTransform, which
 * can be read and replaced. A scale or rotation can be superposed on that layout and later
 * committed, and children report their superposed and committed rotations back to the element. It
 * also gives per-side symbol placement through plane position providers and normal angles, plus
 * hit testing against a plane point.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;

import java.awt.geom.AffineTransform;

/**
 * Interface for classes containing layout information about specific RnaSecondaryStructureElements.
 *
 * @see com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement
 */
public interface RnaSecondaryStructureElementDrawingInfo {
  RnaSecondaryStructureElement getElement();

  void superPoseScale(AffineTransform transform);

  void superPoseRotation(BoundedRotation rotation);

  void commitSuperPosedRotation();

  AffineTransform getLayoutInfo();

  void setLayoutInfo(AffineTransform transform);

  void updateAfterLayoutInfoSetOnAdjacentElements();

  void rotationSuperPosedOnChild(BoundedRotation rotation, RnaSecondaryStructureElement child);

  void rotationCommittedOnChild();

  double getAngleOfOutsideNormalAtSymbolPosition(int side, int alpha);

  PlanePositionProvider getPlanePositionProvider(int side);

  boolean isInside(double px, double py);
}
