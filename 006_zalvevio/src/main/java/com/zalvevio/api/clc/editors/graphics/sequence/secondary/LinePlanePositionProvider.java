package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public final class LinePlanePositionProvider extends
		AbstractTransformablePlanePositionProvider {

	private final double x;
	private final double y;
	private final double dx;
	private final double dy;
	private final double residueDiameter;

	private final double positionDistance;
	private final Line2D line;

	/**
	 * Create a new <code>LinePositionProvider</code> instance.
	 * @param start the first residue encountered or the first non-residue
	 * @param end the last residue encountered or the last non-residue
	 * @param origin the origin of the line along which the residues are placed
	 * @param dx the initial offset between two residues
	 * @param dy the initial offset between two residues
	 * @param residueDiameter the diameter of a residue at scale 1.0
	 */
	public LinePlanePositionProvider(int start, boolean startsAtResidue, int end,
			boolean endsAtResidue, Point2D origin, double dx, double dy, double residueDiameter) {
		this(start, startsAtResidue, end, endsAtResidue, origin.getX(), origin.getY(), dx, dy, residueDiameter);
	}

	/**
	 * Variant of {@link #LinePlanePositionProvider(int, boolean, int, boolean, Point2D, double, double, double)}
	 * @param x the x-coordinate of the origin
	 * @param y the y-coordinate of the origin
	 */
	public LinePlanePositionProvider(int start, boolean startsAtResidue, int end,
			boolean endsAtResidue, double x, double y, double dx, double dy,
			double residueDiameter) {

		super(start, startsAtResidue, end, endsAtResidue);
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.residueDiameter = residueDiameter;
		// This is the step length, e.g. dx 3 and dy 4 give 5. It converts distance along the line
		// into steps.
		this.positionDistance = Math.sqrt(dx * dx + dy * dy);

		// The segment starts one step before the first residue and ends one step past a final
		// residue or half a step past a final position. Example: start 3 and end 9, both on
		// residues, run from origin - step to origin + 7 steps.
		final double q = startsAtResidue ? 1.0 : 0.0;
		final double r = endsAtResidue ? 1.0 : 0.0;
		this.line = new Line2D.Double(
			x - q * dx,
			y - q * dy,
			x + (end - start + r + 1.0 - q) * dx,
			y + (end - start + r + 1.0 - q) * dy
		);

	}

	/**
	 * Returns the start of the line represented.
	 */
	public Point2D getOrigin(Point2D result) {
		if(result == null) {
			// A new point is created only when none is supplied; otherwise the supplied point is
			// filled.
			return new Point2D.Double(this.x, this.y);
		}
		result.setLocation(this.x, this.y);
		return result;
	}

	/**
	 * Returns the x-coordinate of the origin.
	 */
	public double getX() {
		return x;
	}

	/**
	 * Returns the y-coordinate of the origin.
	 */
	public double getY() {
		return y;
	}

	/**
	 * Returns the initial offset along the x-direction between two residues.
	 */
	public double getDeltaX() {
		return dx;
	}

	/**
	 * Returns the initial offset along the y-direction between two residues.
	 */
	public double getDeltaY() {
		return dy;
	}

	/**
	 * Calculates and returns the angle of the vector from <code>(x, y)</code>
	 * (as passed to the constructor) to <code>(x + dx, y + dy)</code> (as
	 * passed to the constructor).
	 */
	public double getAngle() {
		return Math.atan2(dy, dx);
	}

	/**
	 * Returns the distance between the start of one position and the start of
	 * the next.
	 */
	public double getPositionDistance() {
		return positionDistance;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.clc.editors.graphics.sequence.secondary.AbstractPlanePositionProvider#getPosition(double, double)
	 */
	@Override
	public PositionInfo getPosition(double x, double y) {

		// we have no positions
		if(isEmpty()) {
			return null;
		}

		// we do not include the point
		Point2D p = inverseTransform(new Point2D.Double(x, y));
		// Points more than 0.5 units from the segment, measured in untransformed coordinates, are
		// not hits.
		if(line.ptSegDist(p) > 0.5) {
			return null;
		}

		// find the result
		Point2D pointOnLine = PlaneLayoutTools.getPerpendicularPointOnLine(this.line, p);
		// Counted from the segment start, the first residue is at offset 1.0, as in
		// ArcPlanePositionProvider.
		double offset = pointOnLine.distance(this.line.getP1()) / this.positionDistance;
		// Residues at either end catch points within 0.4 steps, and positions at either end within
		// 0.1 steps.
		if( (offset <= (startsAtResidue() ? 0.6 : 0.4) ) ||
		(   (getLastPosition() - getFirstResidue() + (endsAtResidue() ? 1.4 : 0.6) <= offset) ) ) {
			return null;
		}
		
		// calculate result
		int pos = this.getFirstResidue() + (int) (offset - 0.4);
		double frac = offset % 1.0;
		boolean betw = 0.4 < frac && frac < 0.6;
		Point2D distancePoint = betw
			? getPositionCoordinatesNoTransform(new RenderPosition(pos), null)
			: getResidueCoordinatesNoTransform(pos, null);
		return new PositionInfo(pos, betw, distancePoint.distance(p));
	}

	@Override
	protected Shape getShape(int ignored1, int ignored2, double start,
			double end, ShapeRenderSettings srs) {
			// Offsets count steps from the origin (x, y). Transforming only the two endpoints is
			// enough because affine transforms keep lines straight.
			Point2D p1 = new Point2D.Double(this.x + start * this.dx, this.y + start * this.dy);
			Point2D p2 = new Point2D.Double(this.x + end * this.dx, this.y + end * this.dy);
			transform(p1);
			transform(p2);
		return new Line2D.Double(p1, p2);
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition renderPosition, Point2D result) {
		checkPosition(renderPosition.position);
		Point2D p = result;
		if (p == null) p = new Point2D.Double();
		// Position p lies half a step before residue p. Example: starting on residue 3, position 4
		// is at origin + 0.5 step.
		p.setLocation(x + (renderPosition.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * dx,
				y + (renderPosition.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * dy);
		transform(p);
		return p;
	}

	@Override
	public Point2D getResidueCoordinates(int r, Point2D result) {
		checkResidue(r);
		Point2D p = result;
		if (p == null) p = new Point2D.Double();
		// The first residue is at the origin when the run starts on a residue, otherwise one step
		// further.
		p.setLocation(x + (r - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1)) * dx,
				y + (r - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1)) * dy);
		transform(p);
		return p;
	}

	/**
	 * Returns "LinePlanePositionProvider[" followed by x, y, dx and dy.
	 */
	@Override
	public String toString() {
		return "LinePlanePositionProvider[" + x + ", " + y + ", " + dx + ", " + dy + "]";
	}

}
