/*
 * Forwards each PlanePositionProvider query to one child that can be replaced at runtime. setChild
 * accepts a new child only when its first and last residue and its first and last position all
 * match the current child's. A range a caller has already read therefore stays valid after a swap,
 * while coordinates, shapes and hit results may change.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A <code>PlanePositionProvider</code> that delegates to a replaceable child.
 * The child may only be replaced by one with the same sequence coverage.
 */
public final class MutablePlanePositionProvider implements PlanePositionProvider {

	/**
	 * Read by each delegating method, so a replacement takes effect on the next call.
	 */
	private PlanePositionProvider inner;

	public MutablePlanePositionProvider(PlanePositionProvider inner) {
		this.inner = inner;
	}

	@Override
	public boolean isEmpty() {
		return inner.isEmpty();
	}

	public PlanePositionProvider getChild() {
		return inner;
	}

	/**
	 * Replaces the child; throws an <code>IllegalArgumentException</code> if
	 * the new child covers different residues or positions.
	 */
	public void setChild(PlanePositionProvider inner) {
		if(inner == null) {
			throw new NullPointerException("inner cannot be null");
		}
		// Checked against the current child before assigning: with current residues 0..9 and a new
		// child covering 0..10, this throws and the old child stays in place.
		if (this.inner.getFirstResidue() != inner.getFirstResidue()
		|| this.inner.getLastResidue() != inner.getLastResidue()
		|| this.inner.getFirstPosition() != inner.getFirstPosition()
		|| this.inner.getLastPosition() != inner.getLastPosition()) {
			throw new IllegalArgumentException("cannot change sequence coverage");
		}
		this.inner = inner;
	}

	@Override
	public int getFirstResidue() {
		return inner.getFirstResidue();
	}

	@Override
	public int getLastResidue() {
		return inner.getLastResidue();
	}

	@Override
	public int getFirstPosition() {
		return inner.getFirstPosition();
	}

	@Override
	public int getLastPosition() {
		return inner.getLastPosition();
	}

	@Override
	public PositionInfo getPosition(double x, double y) {
		return inner.getPosition(x, y);
	}

	@Override
	public Shape getIntersectionShape(int fromPosition,	int toPosition, ShapeRenderSettings srs) {
		return inner.getIntersectionShape(fromPosition, toPosition, srs);
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition renderPosition, Point2D result) {
		return inner.getPositionCoordinates(renderPosition, result);
	}

	@Override
	public java.awt.geom.Point2D getResidueCoordinates(int position, Point2D result) {
		return inner.getResidueCoordinates(position, result);
	}

	@Override
	public String toString() {
		return "MutablePlanePositionProvider[" + inner + "]";
	}

}
