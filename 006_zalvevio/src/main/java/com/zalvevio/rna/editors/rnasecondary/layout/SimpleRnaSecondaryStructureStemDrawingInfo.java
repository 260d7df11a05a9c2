/*
 * Lays out an RNA stem as two parallel straight strands along a fixed angle, one residue per unit
 * of length. The opening strand runs away from origin and the closing strand runs back from the
 * far end, so paired residues face each other. The line providers, the handles half a step beyond
 * each end and the binding lines all derive from the geometry fixed in the constructor, and the
 * getters pass their results through the inherited transform. The anchors come from the centers of
 * adjacent loops.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.api.clc.editors.graphics.sequence.secondary.LinePlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlaneLayoutTools;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.PlanePositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.secondary.TransformablePlanePositionProvider;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureLoopElement;
import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructureStemElement;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

final public class SimpleRnaSecondaryStructureStemDrawingInfo extends AbstractRnaSecondaryStructureElementDrawingInfo implements RnaSecondaryStructureStemDrawingInfo {

	private static final double PI_HALF = Math.PI/2;

	private final RnaSecondaryStructureStemElement stem;
	/**
	 * Axis direction from origin toward the far end in untransformed layout space; the parent loop
	 * reads it through getAngle.
	 */
	private final double angle;
	private final Point2D upperHandle = new Point2D.Double();
	private final Point2D lowerHandle = new Point2D.Double();
	/**
	 * Per-residue step along the axis, shared by both strands with opposite signs.
	 */
	private final double deltaX;
	private final double deltaY;
	private final TransformablePlanePositionProvider openingPlanePositionProvider;
	private final TransformablePlanePositionProvider closingPlanePositionProvider;

	public SimpleRnaSecondaryStructureStemDrawingInfo(RnaSecondaryStructureStemElement stem, Point2D origin, double angle, double stemSpacing) {
		this.stem = stem;
		stem.setDrawingInfo(this);
		this.angle = angle;
		// The far end lies size-1 units from origin, so a stem of 4 pairs ends 3 units away.
		final Point2D destination = PlaneLayoutTools.getOffsetPoint(origin, stem.getSize()-1, angle, null);
		final Point2D firstOpeningSymbolCenter = PlaneLayoutTools.getOffsetPoint(
			origin, 
			stemSpacing/2.0, 
			angle-PI_HALF, 
			null
		);
		final Point2D firstClosingSymbolCenter = PlaneLayoutTools.getOffsetPoint(destination, stemSpacing/2.0, angle+PI_HALF, null);
		// E.g. size 4, angle 0 and origin (0,0) give a destination of (3,0) and a step of (1,0); a
		// one-pair stem has no span to divide, so the unit direction vector is used.
		this.deltaX = stem.getSize() > 1 ? (destination.getX()-origin.getX()) / (stem.getSize()-1) : Math.cos(angle);
		this.deltaY = stem.getSize() > 1 ? (destination.getY()-origin.getY()) / (stem.getSize()-1) : Math.sin(angle);
		this.openingPlanePositionProvider = new LinePlanePositionProvider(
			stem.getOpeningUnit().getSequencePositionStart(), 
			true,
			stem.getOpeningUnit().getSequencePositionEnd() - 1, 
			true,
			firstOpeningSymbolCenter, 
			deltaX, 
			deltaY, 
			1.0
		);
		// The closing strand starts at the far end and steps backwards, so its residues run
		// opposite the opening strand.
		this.closingPlanePositionProvider = new LinePlanePositionProvider(
			stem.getClosingUnit().getSequencePositionStart(), 
			true,
			stem.getClosingUnit().getSequencePositionEnd() - 1, 
			true, 
			firstClosingSymbolCenter, 
			-deltaX, 
			-deltaY, 
			1.0
		);
		// The handles lie half a step outside each end of the axis.
		PlaneLayoutTools.getOffsetPoint(origin, -0.5, angle, upperHandle);
		PlaneLayoutTools.getOffsetPoint(destination, 0.5, angle, lowerHandle);
		setTransformsOnPositionProvider(openingPlanePositionProvider);
		setTransformsOnPositionProvider(closingPlanePositionProvider);
	}

	/** Implementation of API method. */
	public boolean isInside(double x, double y) {
		// Stems never claim a hit here.
		return false;
	}

	/** Implementation of API method. */
	public RnaSecondaryStructureElement getElement() {
		return stem;
	}

	/** Implementation of API method. */
	public PlanePositionProvider getPlanePositionProvider(int unitIndex) {
		// Index 0 is the opening strand; every other index maps to the closing strand.
		return unitIndex == 0 ? openingPlanePositionProvider : closingPlanePositionProvider;
	}

	/** Implementation of API method. */
	public double getAngleOfOutsideNormalAtSymbolPosition(int unitIndex, int sequenceIndex) {
		// The two strands face away from each other, perpendicular to the axis, and the position
		// along the stem does not change this.
		return transform(unitIndex == 0 ? angle - PI_HALF : angle + PI_HALF);
	}

	/** Implementation of API method. */
	public Shape getBindingShape(int sequenceIndex) {
		// Perpendicular to the step and half its length; e.g. a step of (1,0) gives (0,-0.5).
		final double dx = deltaY / 2;
		final double dy = -deltaX / 2;
		// Opening residue first+k pairs with closing residue last-k, the symbol opposite it across
		// the stem.
		final Point2D bindingStart = openingPlanePositionProvider.getResidueCoordinatesNoTransform(openingPlanePositionProvider.getFirstResidue() + sequenceIndex, null);
		final Point2D bindingEnd = closingPlanePositionProvider.getResidueCoordinatesNoTransform(closingPlanePositionProvider.getLastResidue() - sequenceIndex, null);
		// Moving the two ends in opposite directions along the perpendicular pulls them half a
		// step toward each other, so the line stops short of both symbols.
		PlaneLayoutTools.getMovedPoint(bindingStart, -dx, -dy, bindingStart);
		PlaneLayoutTools.getMovedPoint(bindingEnd, dx, dy, bindingEnd);
		transform(bindingStart, true); // Convert to screen before constructing the line
		transform(bindingEnd, true);
		return new Line2D.Double(bindingStart, bindingEnd);
	}

	/** Implementation of API method. */
	public Point2D getLowerAnchor(boolean applyViewTransform) {
		final RnaSecondaryStructureElement parent = stem.getParent();
		// Without a loop parent, the upper handle serves as the lower anchor.
		if (!(parent instanceof RnaSecondaryStructureLoopElement)) {
			return getUpperHandle(applyViewTransform);
		}
		return ((RnaSecondaryStructureLoopDrawingInfo)(parent.getDrawingInfo())).getCenter(applyViewTransform);
	}

	/** Implementation of API method. */
	public Point2D getLowerHandle(boolean applyViewTransform) {
		final Point2D result = (Point2D) lowerHandle.clone();
		transform(result, applyViewTransform);
		return result;
	}

	/** Implementation of API method. */
	public Point2D getUpperAnchor(boolean applyViewTransform) {
		// Anchored on the center of the stem's middle loop.
		return ((RnaSecondaryStructureLoopDrawingInfo)stem.getMiddleLoop().getDrawingInfo()).getCenter(applyViewTransform);
	}

	/** Implementation of API method. */
	public Point2D getUpperHandle(boolean applyViewTransform) {
		final Point2D result = (Point2D) upperHandle.clone();
		transform(result, applyViewTransform);
		return result;
	}

	/** Implementation of API method. */
	public double getAngle() {
		// Returned transformed, matching how the loop compares it against its own transformed
		// start angles in updateStartAngle.
		return transform(angle);
	}

	public String toString() {
		return "SimpleRnaSecondaryStructureStemDrawingInfo";
	}

}
