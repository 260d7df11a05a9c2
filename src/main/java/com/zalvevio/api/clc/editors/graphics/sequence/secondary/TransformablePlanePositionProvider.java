package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A plane position provider whose coordinates pass through a chain of affine transforms (applied
 * in array order), with ways to get the coordinates before the transforms.
 */
public interface TransformablePlanePositionProvider extends PlanePositionProvider {

	public AffineTransform[] getTransforms();

	/**
	 * Sets the transforms; null entries are skipped.
	 */
	public void setTransforms(AffineTransform[] transforms);

	/**
	 * The coordinates of the residue without the transforms applied.
	 */
	public Point2D getResidueCoordinatesNoTransform(int residuePos, Point2D ret);

	/**
	 * The coordinates of the position without the transforms applied.
	 */
	public Point2D getPositionCoordinatesNoTransform(RenderPosition position, Point2D ret);
}
