package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The plane position provider which places residues and positions along a circular arc.
 */
public final class ArcPlanePositionProvider extends AbstractTransformablePlanePositionProvider {

	private final static double TWO_PI = 2 * Math.PI;

	/**
	 * Center point.
	 */
	private final Point2D center;

	/**
	 * Radius.
	 */
	private final double radius;

	/**
	 * Start angle.
	 */
	private final double startAngle;

	/**
	 * Delta angle.
	 */
	private final double deltaAngle;

	/**
	 * Creates a provider placing residues on an arc.
	 * @param firstResidue The first residue.
	 * @param startsAtResidue Whether the arc starts at a residue.
	 * @param lastResidue The last residue.
	 * @param endsAtResidue Whether the arc ends at a residue.
	 * @param center The center point. It is copied.
	 * @param radius The radius.
	 * @param startAngle The start angle.
	 * @param deltaAngle The delta angle.
	 */
	public ArcPlanePositionProvider(int firstResidue, boolean startsAtResidue, int lastResidue, boolean endsAtResidue, Point2D center, double radius, double startAngle, double deltaAngle) {
		super(firstResidue, startsAtResidue, lastResidue, endsAtResidue);
		// The center is copied so that later changes to the caller's point cannot move the arc.
		this.center = new Point2D.Double(center.getX(), center.getY());
		this.radius = radius;
		this.startAngle = startAngle;
		this.deltaAngle = deltaAngle;
	}

	/**
	 * Gets the center point.
	 * @param point The point object to set the coordinates. If null, a copy of the center will be returned.
	 * @return The point argument with coordinates, or a new object if null was passed.
	 */
	public Point2D getCenter(Point2D point) {
		if(point == null)
			return (Point2D)center.clone();
		point.setLocation(center);
		return point;
	}

	/**
	 * The radius set in the constructor.
	 * @return Radius.
	 */
	public double getRadius() {
		return radius;
	}

	/**
	 * The start angle set in the constructor.
	 * @return Start angle.
	 */
	public double getStartAngle() {
		return startAngle;
	}

	/**
	 * The delta angle set in the constructor.
	 * @return Delta angle.
	 */
	public double getDeltaAngle() {
		return deltaAngle;
	}

	@Override
	public PositionInfo getPosition(double x, double y) {
		if(isEmpty())
			return null;
		// Hit testing works in the arc's untransformed frame, where center and radius are defined.
		final Point2D mousePoint = inverseTransform(new Point2D.Double(x, y));
		final double distance = center.distance(mousePoint);
		// The distance is NaN when a mouse coordinate is NaN.
		if(Double.isNaN(distance))
			return null;
		// Points within half a step's arc length of the circle are accepted. For example, radius
		// 100 and deltaAngle 0.1 accept distances from 95 to 105.
		if(distance < radius - deltaAngle * radius / 2 || radius + deltaAngle * radius / 2 < distance)
			return null;
		// The reference angle is chosen so that the first residue always falls at pos 1, whether
		// or not the arc starts at a residue.
		double angle = startAngle - (startsAtResidue() ? deltaAngle : 0);
		double angleToPoint = Math.atan2(mousePoint.getY() - center.getY(), mousePoint.getX() - center.getX());
		// These loops bring angleToPoint into [angle, angle + 2π], so pos is never negative.
		while(angleToPoint < angle)
			angleToPoint += TWO_PI;
		while(angleToPoint > angle + TWO_PI)
			angleToPoint -= TWO_PI;
		double pos = (angleToPoint - angle) / deltaAngle;
		// When the arc starts at a residue, the lower bound 0.6 excludes the position at 0.5
		// before the first residue.
		if(pos <= (startsAtResidue() ? 0.6 : 0.4) || getLastPosition() - getFirstResidue() + (endsAtResidue() ? 1.4 : 0.6) <= pos)
			return null;
		// In step units, residue r sits at r - first + 1 and position p at p - first + 0.5. With
		// first 10: pos 1.3 gives residue 10, pos 1.5 gives position 11, and pos 1.7 gives residue
		// 11.
		int residue = getFirstResidue() + (int)(pos - 0.4);
		// pos is positive here, so sub lies in [0, 1).
		double sub = pos % 1;
		boolean isPos = 0.4 < sub && sub < 0.6;
		Point2D point = isPos ? getPositionCoordinatesNoTransform(new RenderPosition(residue), null) : getResidueCoordinatesNoTransform(residue, null);
		// The distance is measured in the untransformed frame. The composite provider compares
		// these distances to pick the nearest child.
		return new PositionInfo(residue, isPos, point.distance(mousePoint));
	}

	@Override
	protected Shape getShape(int firstResidue, int lastResidue, double firstPos, double lastPos, ShapeRenderSettings settings) {
		GeneralPath gp = new GeneralPath();
		Arc2D arc = new Arc2D.Double();
		arc.setArc(
				center.getX() - radius, //x
				center.getY() - radius, //y
				2 * radius, //width
				2 * radius, //height
				- (startAngle + firstPos * deltaAngle) / Math.PI * 180, //start angle in degrees, negated because the y-axis points down
				- (lastPos - firstPos) * deltaAngle / Math.PI * 180, //extent in degrees, negated because the y-axis points down
				Arc2D.OPEN //open arc
		);
		gp.append(arc, false);
		transform(gp);
		return gp;
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition position, Point2D point) {
		checkPosition(position.position);
		// A position lies half a step before the residue with the same number. With
		// startsAtResidue and first 10, position 12 is at startAngle + 1.5·deltaAngle.
		return transform(PlaneLayoutTools.getOffsetPoint(center, radius, startAngle + (position.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * deltaAngle, point));
	}

	@Override
	public Point2D getResidueCoordinates(int residue, Point2D point) {
		checkResidue(residue);
		// With startsAtResidue, the first residue is at startAngle. Without it, the first residue
		// is one step later.
		return transform(PlaneLayoutTools.getOffsetPoint(center, radius, startAngle + (residue - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1d)) * deltaAngle, point));
	}

	@Override
	public String toString() {
		return "ArcPlanePositionProvider[" + center + ", " + radius + ", " + startAngle + ", " + deltaAngle + "]";
	}

}
