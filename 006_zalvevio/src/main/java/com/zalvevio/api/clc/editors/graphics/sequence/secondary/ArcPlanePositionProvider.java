package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public final class ArcPlanePositionProvider extends
		AbstractTransformablePlanePositionProvider {
	
	private static final double TWO_PI = 2.0 * Math.PI;

	private final Point2D center;
	private final double radius;
	private final double startAngle;
	private final double deltaAngle;

	/**
	 * Create a new <code>ArcPlanePositionProvider</code> instance.
	 * @param start the first non-residue encountered or the first residue
	 * @param end the last non-residue encountered or the last residue
	 * @param ctr the center of the circle carrying this arc
	 * @param r the radius of the circle carrying this arc
	 * @param s the start angle of the first residue of this arc, positive x-axis is 0 and positive y-axis is pi/2
	 * @param d the increment from the angle of residue n to n+1
	 */
	public ArcPlanePositionProvider(int start, boolean startAtResidue, int end,
			boolean endAtResidue, Point2D ctr, double r, double s, double d) {
		super(start, startAtResidue, end, endAtResidue);
		// The center is copied, so later changes to the caller's point do not move the arc.
		this.center = new Point2D.Double(ctr.getX(), ctr.getY());
		this.radius = r;
		this.startAngle = s;
		this.deltaAngle = d;
	}

	/**
	 * Returns the center point of the arc to <code>result</code> (if provided)
	 * or to a new point.
	 */
	public Point2D getCenter(Point2D result) { 
		if(result == null) {
			// A clone is returned so the internal center is never handed out.
			return (Point2D) center.clone();
		}
		result.setLocation(center);
		return result;
	}

	/**
	 * Returns the radius of the arc.
	 */
	public double getRadius() {
		return radius;
	}

	/**
	 * Returns the angle of the first residue.
	 */
	public double getStartAngle() {
		return startAngle;
	}

	/**
	 * Returns the angular width for each residue (positive if the angles
	 * increase with in the arc, negative if they decrease along the arc).
	 */
	public double getDeltaAngle() {
		return deltaAngle;
	}

	@Override
	public PositionInfo getPosition(double x, double y) {

		if(isEmpty()) {
			return null;
		}

		Point2D p = inverseTransform(new Point2D.Double(x, y));

		// too far away
		double d = center.distance(p);
		// Only a ring one residue's arc length wide (deltaAngle * radius), centred on the circle,
		// counts as a hit. A NaN distance is rejected.
		if(Double.isNaN(d)
				|| d < radius - (deltaAngle * radius) / 2.0
				|| radius + (deltaAngle * radius) / 2.0 < d) {
			return null;
		}

		// calculate offset and check that it is in range
		double offsetAngle = startAngle - (startsAtResidue() ? deltaAngle : 0.0);
		double p_angle = Math.atan2(p.getY() - center.getY(), p.getX() - center.getX());
		// The angle is brought into [offsetAngle, offsetAngle + 2π] so the offset is never
		// negative.
		while(p_angle < offsetAngle)
			p_angle += TWO_PI;
		while(p_angle > offsetAngle + TWO_PI)
			p_angle -= TWO_PI;
		double offset = (p_angle - offsetAngle) / deltaAngle;
		// Residues at either end catch points within 0.4 steps, and positions at either end within
		// 0.1 steps.
		if( ( offset <= (startsAtResidue() ? 0.6 : 0.4) ) ||
			( (getLastPosition() - getFirstResidue() + (endsAtResidue() ? 1.4 : 0.6) <= offset) ) ) {
			return null;
		}

		// calculate result
		int pos = this.getFirstResidue() + (int) (offset - 0.4);
		double frac = offset % 1.0;
		boolean betw = 0.4 < frac && frac < 0.6;
		// The distance is taken in untransformed coordinates, the same space as p.
		Point2D distancePoint = betw
			? getPositionCoordinatesNoTransform(new RenderPosition(pos), null)
			: getResidueCoordinatesNoTransform(pos, null);
		return new PositionInfo(pos, betw, distancePoint.distance(p));
	}

	@Override
	protected Shape getShape(int ignored1, int ignored2, double start,
			double end, ShapeRenderSettings ignored3) {
		GeneralPath result = new GeneralPath();
		Arc2D arc = new Arc2D.Double();
		// Arc2D takes degrees and measures angles counter-clockwise on screen, the opposite sense
		// to these angles, hence the conversion and sign flip. Offset 0 corresponds to startAngle.
		arc.setArc(center.getX() - radius, center.getY() - radius,
			2 * radius, 2 * radius,
			-1 * (startAngle + start * deltaAngle) / Math.PI * 180,
			-1 * (end - start) * deltaAngle / Math.PI * 180,
			Arc2D.OPEN
		);
		result.append(arc, false);
		transform(result);
		return result;
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition renderPosition, Point2D result) {
		checkPosition(renderPosition.position);
		// Position p lies half a step before residue p. Example: starting on residue 3, position 4
		// is at startAngle + 0.5 * deltaAngle.
		return transform(PlaneLayoutTools.getOffsetPoint(center, radius,
			startAngle + (renderPosition.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * deltaAngle,
			result
		));
	}

	@Override
	public Point2D getResidueCoordinates(int r, Point2D result) {
		checkResidue(r);
		// The first residue is at startAngle when the run starts on a residue, otherwise one
		// deltaAngle further on.
		return transform(PlaneLayoutTools.getOffsetPoint(center, radius,
			startAngle + (r - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1.0)) * deltaAngle,
			result
		));
	}

	/**
	 * Returns "ArcPlanePositionProvider[" followed by center, radius, start
	 * angle and delta angle.
	 */
	@Override
	public String toString() {
		return "ArcPlanePositionProvider["
			+ center + ", " + radius + ", " + startAngle + ", " + deltaAngle + "]";
	}

}
