package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * The plane position provider which places residues and positions along a straight line,
 * starting at an origin and stepping by a given delta.
 */
public final class LinePlanePositionProvider extends AbstractTransformablePlanePositionProvider {

	private final double x;
	private final double y;
	private final double dx;
	private final double dy;
	private final double residueDiameter;
	private final double positionDistance;
	private final Line2D line;

	/**
	 * Alignment by line.
	 * @param firstResidue The first residue.
	 * @param startsAtResidue Whether the line starts at a residue.
	 * @param lastResidue The last residue.
	 * @param endsAtResidue Whether the line ends at a residue.
	 * @param origin The origin of the line.
	 * @param deltaX The change in x coordinate.
	 * @param deltaY The change in y coordinate.
	 * @param residueDiameter The diameter of a residue.
	 */
	public LinePlanePositionProvider(int firstResidue, boolean startsAtResidue, int lastResidue, boolean endsAtResidue, Point2D origin, double deltaX, double deltaY, double residueDiameter) {
		this(firstResidue, startsAtResidue, lastResidue, endsAtResidue, origin.getX(), origin.getY(), deltaX, deltaY, residueDiameter);
	}

	/**
	 * Alignment by line. See LinePlanePositionProvider(,,,,origin,,,).
	 * @param originX The x position of the origin of the line.
	 * @param originY The y position of the origin of the line.
	 */
	public LinePlanePositionProvider(int firstResidue, boolean startsAtResidue, int lastResidue, boolean endsAtResidue, double originX, double originY, double deltaX, double deltaY, double residueDiameter) {
		super(firstResidue, startsAtResidue, lastResidue, endsAtResidue);
		this.x = originX;
		this.y = originY;
		this.dx = deltaX;
		this.dy = deltaY;
		this.residueDiameter = residueDiameter;
		// This is the length of one step. For example, dx 3 and dy 4 give 5.
		this.positionDistance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		double offsetStart = startsAtResidue ? 1 : 0;
		double offsetEnd = endsAtResidue ? 1 : 0;
		// The line gets one extra step before the origin when it starts at a residue, and the end
		// offset adds one more step. With first 1, last 5 and both flags true, the line runs from
		// origin - delta to origin + 5·delta, and residue 1 lies at pos 1.
		this.line = new Line2D.Double(originX - offsetStart * deltaX, originY - offsetStart * deltaY, originX + (lastResidue - firstResidue + offsetEnd + 1 - offsetStart) * deltaX, originY + (lastResidue - firstResidue + offsetEnd + 1 - offsetStart) * deltaY);
	}

	/**
	 * Get the origin of the line.
	 * @param point The point to set the coordinates in. If null, a new Point2D.Double will be created.
	 * @return The point parameter filled with coordinates, or a new Point2D.Double.
	 */
	public Point2D getOrigin(Point2D point) {
		if(point == null)
			return new Point2D.Double(x, y);
		point.setLocation(x, y);
		return point;
	}

	/**
	 * The x position of the origin of the line.
	 * @return X position of the origin.
	 */
	public double getX() {
		return x;
	}

	/**
	 * The y position of the origin of the line.
	 * @return Y position of the origin.
	 */
	public double getY() {
		return y;
	}

	/**
	 * The change in x coordinate.
	 * @return Delta X.
	 */
	public double getDeltaX() {
		return dx;
	}

	/**
	 * The change in y coordinate.
	 * @return Delta y.
	 */
	public double getDeltaY() {
		return dy;
	}

	/**
	 * The angle of the line direction, calculated by the atan2 function of deltaY, deltaX.
	 * @return Angle.
	 */
	public double getAngle() {
		return Math.atan2(dy, dx);
	}

	/**
	 * The distance between two positions.
	 * @return sqrt(dx * dx + dy * dy)
	 */
	public double getPositionDistance() {
		return positionDistance;
	}

	@Override
	public PositionInfo getPosition(double mouseX, double mouseY) {
		if(isEmpty())
			return null;
		final Point2D mousePoint = inverseTransform(new Point2D.Double(mouseX, mouseY));
		final double distance = line.ptSegDist(mousePoint);
		// The tolerance is 0.5 in untransformed units and is not scaled by the step length.
		if(distance > 0.5)
			return null;
		// pos is the distance from the line's start in steps, with the same layout as in the arc:
		// residue r at r - first + 1 and position p at p - first + 0.5.
		double pos = PlaneLayoutTools.getPerpendicularPointOnLine(line, mousePoint).distance(line.getP1()) / positionDistance;
		if(pos <= (startsAtResidue() ? 0.6 : 0.4) || getLastPosition() - getFirstResidue() + (endsAtResidue() ? 1.4 : 0.6) <= pos)
			return null; //just before or just after one of the ends of the line
		// With first 1, pos 1.3 gives residue 1, pos 1.5 gives position 2, and pos 1.7 gives
		// residue 2.
		int residue = getFirstResidue() + (int)(pos - 0.4);
		double sub = pos % 1;
		boolean isPos = 0.4 < sub && sub < 0.6;
		Point2D point = isPos ? getPositionCoordinatesNoTransform(new RenderPosition(residue), null) : getResidueCoordinatesNoTransform(residue, null);
		return new PositionInfo(residue, isPos, point.distance(mousePoint));
	}

	@Override
	protected Shape getShape(int firstResidue, int lastResidue, double firstPos, double lastPos, ShapeRenderSettings settings) {
		// Here firstPos and lastPos are step counts from the origin, without the start offset used
		// by the coordinate methods.
		Point2D.Double p1 = new Point2D.Double(x + firstPos * dx, y + firstPos * dy);
		Point2D.Double p2 = new Point2D.Double(x + lastPos * dx, y + lastPos * dy);
		// Transforming only the two endpoints is enough, because affine transforms map straight
		// lines to straight lines.
		transform(p1);
		transform(p2);
		return new Line2D.Double(p1, p2);
	}

	@Override
	public Point2D getPositionCoordinates(RenderPosition position, Point2D point) {
		checkPosition(position.position);
		Point2D result = point;
		if(result == null)
			result = new Point2D.Double();
		// A position lies half a step before the residue with the same number. With
		// startsAtResidue and first 1, position 3 is at origin + 1.5·delta, between residues 2 and
		// 3.
		result.setLocation(x + (position.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * dx, y + (position.position - (startsAtResidue() ? getFirstResidue() + 0.5 : getFirstResidue() - 0.5)) * dy);
		transform(result);
		return result;
	}

	@Override
	public Point2D getResidueCoordinates(int residue, Point2D point) {
		checkResidue(residue);
		Point2D result = point;
		if(result == null)
			result = new Point2D.Double();
		// With startsAtResidue, the first residue is at the origin. Without it, the first residue
		// is at origin + delta.
		result.setLocation(x + (residue - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1)) * dx, y + (residue - (startsAtResidue() ? getFirstResidue() : getFirstResidue() - 1)) * dy);
		transform(result);
		return result;
	}

	@Override
	public String toString() {
		return "LinePlanePositionProvider[" + x + ", " + y + ", " + dx + ", " + dy + "]";
	}

}
