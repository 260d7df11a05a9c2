package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
   A set of tools designed to work with graphs where the nodes are positioned on a circle
	 and edges are drawn as straight lines between the nodes.<br>
	 Angles always measured in radians.
*/

public final class PlaneLayoutTools {

	/**
	 * Shared by every method here; angles are always in radians.
	 */
	private static final double TWO_PI = 2.0 * Math.PI;

	// numbers with absolute values smaller than EPSILON, will be regarded as zero
	private static final double EPSILON = 1.0E-10;

	/**
	 * Only static helpers, so no instances are created.
	 */
	private PlaneLayoutTools() {
	}


	/**
	   Return a normalized angle interval that represents the angles from the start angle to the end angle.

		 Normalized means that both angles are shifted by multiples of 2*PI so that the start
		 is not after the end and the interval is at most 2*PI wide.

		 @param startAngle the start angle (calculated like when using Math.atan2).
		 @param endAngle the end angle
	*/

	public static double[] normalizeAngleInterval( double startAngle, double endAngle ) {
		// Java's % keeps the sign of the dividend, so both values land strictly between -2*PI and
		// 2*PI before shifting. Example: start 3*PI/2, end PI/2 gives the interval [-PI/2, PI/2].
		double start = startAngle % TWO_PI;
		double stop = endAngle % TWO_PI;
		while( stop < start ) start -= TWO_PI;
		while( start < (stop - TWO_PI)) start += TWO_PI;
		// Shifting both ends by the same amount keeps the width and brings the pair back toward
		// the (-2*PI, 2*PI) range.
		if( start < -TWO_PI ) {
			start += TWO_PI;
			stop += TWO_PI;
		} else if( stop > TWO_PI ) {
			start -= TWO_PI;
			stop -= TWO_PI;
		}
		double[] result = { start, stop };
		return result;
	}


	/**
	   Shift the argument angle by multiples of 2*PI so that it is placed relative to the provided
		 normalized interval.
		 @param angle The angle to normalize
		 @return the normalized angle
		 @param normalizedInt A normalized interval, as the return value of
		 normalizeAngleInterval
	*/

	public static double normalizeToNormalizedInterval(double angle, double[] normalizedInt) {
		// Normalizing first keeps the loops below to a single shift or so.
		angle = normalize(angle);
		while (angle < normalizedInt[0]) {
			angle += TWO_PI;
		}
		// An angle outside the interval ends up below its start after both loops. Example:
		// interval [0, PI/2] and angle PI give -PI, so contains rejects it.
		while (angle > normalizedInt[1]) {
			angle -= TWO_PI;
		}
		return angle;
	}

	/**
	   Return true iff the angular interval covered by the argument angles contains the argument angle.
		 @param normalizedInterval A normalized interval, as the return from normalizeAngleInterval
		 @param angle The angle to test inclusion for
	*/

	public static boolean contains( double[] normalizedInterval, double angle ) {
		angle = normalizeToNormalizedInterval(angle, normalizedInterval);
		return normalizedInterval[0] <= angle && angle <= normalizedInterval[1];
	}

	/**
	   Returns the angle that is equal to the argument angle modulo 2*PI and which is
		 between -2*PI and 2*PI. The calculation relies on Java's definition of the modulo
		 operation according to which when invoked as a % b, the invocation will return
		 something between -b and b.
	*/

	public static double normalize( double angle ) {
		// The result has the sign of the argument. Example: -7 becomes about -0.717.
		angle %= TWO_PI;	
		if (angle < -TWO_PI) {
			angle += TWO_PI;
		} else if (angle > TWO_PI) {
			angle -= TWO_PI;
		}
		return angle;
	}


	/**
	   Return the angle that lies in the middle between the two argument angles. If you use this method
		 to get the middle point of an angle slice then make sure that startAngle is smaller than endAngle
		 since that is how the calculation works.
	 */

	public static double middleAngle( double startAngle, double endAngle ) {
		final double[] angleInt = normalizeAngleInterval(startAngle, endAngle);
		startAngle = angleInt[0];
		endAngle = angleInt[1];
		// Taking the middle after normalizing follows the arc from start toward end. Example:
		// 3*PI/2 to PI/2 gives 0, not PI.
		final double middle = (startAngle + endAngle) / 2.0;
		return middle;
	}

	/**
	   Return the angle of the direction from the first to the second point of the line.
	   This will be between -PI and PI.
	*/

	public static double getAngle( Line2D line ) {
		final double angle = Math.atan2( line.getY2() - line.getY1(), line.getX2() - line.getX1() );
		return angle;
	}

	/**
	   Return the angle that lies between the two arguments (Begin and end point of an edge)
	*/

	public static double getAngle( Point2D begin, Point2D end ) {
		final double angle = Math.atan2( end.getY() - begin.getY(), end.getX() - begin.getX() );
		return angle;
	}


	/**
	   Returns mid point between the argument points. A new point is returned if the argument point is null.
	*/

	public static Point2D getMidPoint( Point2D point1, Point2D point2, Point2D ret ) {
		final double midX = (point1.getX() + point2.getX()) / 2.0;
		final double midY = (point1.getY() + point2.getY()) / 2.0;
		// When ret is given it is overwritten and returned, which avoids an allocation; the same
		// holds for the point helpers below.
		final Point2D result = ret != null ? ret : new Point2D.Double();
		result.setLocation( midX, midY );
		return result;
	}

	/**
	 * Scales about the origin, not about any other point.
	 */
	public static Point2D getScaledPoint( Point2D point, double factor, Point2D ret ) {
		final double scaledX = point.getX() * factor;
		final double scaledY = point.getY() * factor;
		final Point2D result = ret != null ? ret : new Point2D.Double();
		result.setLocation(scaledX, scaledY);
		return result;
	}

	public static Point2D getMovedPoint( Point2D point, double xDiff, double yDiff, Point2D ret ) {
		final double x = point.getX() + xDiff;
		final double y = point.getY() + yDiff;
		final Point2D result = ret != null ? ret : new Point2D.Double();
		result.setLocation( x, y );
		return result;
	}

	/**
	 * If toPoint equals baseline, atan2(0, 0) is 0, so the point moves along the positive x axis.
	 */
	public static Point2D getMovedPoint( Point2D baseline, Point2D toPoint, double distanceOnNewRay, Point2D ret ) {
		final double xDiff = toPoint.getX() - baseline.getX();
		final double yDiff = toPoint.getY() - baseline.getY();
		final double angleOnBaseline = Math.atan2( yDiff, xDiff );
		final Point2D result = getOffsetPoint( baseline, distanceOnNewRay, angleOnBaseline, ret );
		return result;
	}

	/**
	 * A negative offset moves the point in the opposite direction of angle.
	 */
	public static Point2D getOffsetPoint( Point2D point, double offset, double angle, Point2D ret ) {
		final double x = point.getX() + offset * Math.cos( angle );
		final double y = point.getY() + offset * Math.sin( angle );
		final Point2D result = ret != null ? ret : new Point2D.Double();
		result.setLocation(x, y);
		return result;
	}

	/**
	   Return an approximation of the radius of a circle holding a given length along the circle
		 plus a given number of objects placed as chords of a given length
		 @param objectLengthOnCircle the length taken along the circle itself
		 @param objectCount the number of chord objects
		 @param objectLength the chord length of each object
	*/

	public static double approximateRadiusFull( final double objectLengthOnCircle, final int objectCount, final double objectLength ) {
		// First guess treats each chord as arc length. If it is not above half a chord, asin would
		// get an argument of at least 1. Example: 0 on circle, 2 objects of 10 gives 3.18, so 5 is
		// returned.
		double radiusApprox = (objectLengthOnCircle + objectCount * objectLength) / TWO_PI;
		if( radiusApprox <= objectLength / 2.0 ) return objectLength / 2.0;
		final double approx = improveRadius( radiusApprox, objectLengthOnCircle, objectCount, objectLength );
		return approx;
	}

	/**
	 * Each chord of length L spans an arc r*2*asin(L/2r) that is longer than L, so the radius only
	 * grows from the first guess and the asin argument stays below 1. Three rounds are fixed, with
	 * no convergence test.
	 */
	private static double improveRadius( double radius, final double objectLengthOnCircle, final int objectCount, final double objectLength ) {
		for( int i = 0; i < 3; i++ ) {
			final double angle = 2 * Math.asin( objectLength / (2.0 * radius) );
			final double edgeLength = radius * angle;
			radius = (objectLengthOnCircle + objectCount * edgeLength) / TWO_PI;
		}
		return radius;
	}


	/**
	   Return the approximate radius of the circle on which the nodes lie.
	   @param lengthOnCircle The length that the new circle must have
	   @param euClideanLength The length of the object in Euclidean coordinates
	 */

	public static double approximateRadius(double lengthOnCircle, double euClideanLength) {
		// A chord cannot be longer than its arc; equal lengths mean a straight line, so the radius
		// is infinite.
		if (lengthOnCircle <= euClideanLength) {
			return Double.POSITIVE_INFINITY;
		}
		// A zero chord means the arc closes into a full circle.
		if (Math.abs(euClideanLength) < EPSILON) {
			return lengthOnCircle / TWO_PI;
		}
		double lowEst = euClideanLength / 2.0;
		double highEst = Math.max(lowEst, (euClideanLength + lengthOnCircle) / TWO_PI);
		// f(r) = 2r*sin(L/2r) - chord grows toward L - chord > 0 as r grows, so doubling ends once
		// the root lies below highEst.
		while(true) {// find upper limit
			double f = 2.0 * highEst * Math.sin(lengthOnCircle  / (2.0 * highEst)) - euClideanLength;
			if (f >= 0.0) {
				break;
			} else {
				highEst *= 2.0;
			}
		}
		// use 0.75 * higher limit as start guess for Newton-Raphson finder
		double r = 0.75 * highEst;
		while(true) {
			double twoR = 2.0 * r;
			// f is the chord of an arc of length lengthOnCircle at radius r minus the target; its
			// derivative is 2*sin(L/2r) - (L/r)*cos(L/2r).
			double f = twoR * Math.sin(lengthOnCircle / twoR) - euClideanLength;
			if (Math.abs(f) < EPSILON) {
				break;
			} else {
				// diff
				double df = 2.0 * Math.sin(lengthOnCircle / twoR) + Math.cos(lengthOnCircle / twoR) * (-lengthOnCircle / r);
				// iterate
				r = r - f / df;
			}
		}
		return r;
	}

	/**
	   Return the apex of the isosceles triangle with the given base vertices and leg length,
		 placed from the base mid point in the direction of the given angle.
	*/

	public static Point2D getIsoscelesVertex( Point2D baseVertex1, Point2D baseVertex2, double vertexAngle, double baseVertexLength ) {
		final double baseLength = baseVertex1.distance( baseVertex2 );
		// Needs baseVertexLength of at least half the base, otherwise sqrt gives NaN. The legs
		// have baseVertexLength only when vertexAngle is perpendicular to the base.
		final double heightLength = Math.sqrt( baseVertexLength * baseVertexLength - baseLength * baseLength / 4 );
		final Point2D midPoint = PlaneLayoutTools.getMidPoint( baseVertex1, baseVertex2, null );
		return PlaneLayoutTools.getOffsetPoint( midPoint, heightLength, vertexAngle, null );
	}

	public static Point2D getPerpendicularPointOnLine( Line2D line, Point2D otherPoint ) {
		// intersect the line with the perpendicular line through the other point
		final double lineDx = line.getX2() - line.getX1();
		final double lineDy = line.getY2() - line.getY1();
		// (-dy, dx) is the line direction turned by 90 degrees, so this segment is perpendicular
		// and starts at otherPoint.
		final Line2D perpendicularLine = new Line2D.Double( otherPoint.getX(), otherPoint.getY(), otherPoint.getX() - lineDy, otherPoint.getY() + lineDx );
		final Point2D intersection = PlaneLayoutTools.getIntersection( line, perpendicularLine );
		return intersection;
	}

	/**
	   Return the intersection point of the two argument lines, regarded as infinite lines,
		 or null if the lines are parallel or no single intersection point is found.
	*/

	public static Point2D getIntersection( Line2D l1, Line2D l2 ) {
		// check for zero valued differences, because of rounding errors, those differences may become very small
		// but it is crucial that they are zero valued for the special cases below
		final double dx1 = makeZeroIfClose( l1.getX2() - l1.getX1() );
		final double dy1 = makeZeroIfClose( l1.getY2() - l1.getY1() );
		final double dx2 = makeZeroIfClose( l2.getX2() - l2.getX1() );
		final double dy2 = makeZeroIfClose( l2.getY2() - l2.getY1() );
		// With a zero dx the slope and intercept are infinite or NaN; they are read only in
		// branches where that dx is nonzero.
		final double a1 = dy1 / dx1;// ax+b formula
		final double b1 = l1.getY1() - a1 * l1.getX1();
		final double a2 = dy2 / dx2;
		final double b2 = l2.getY1() - a2 * l2.getX1();
		if( dx1 != 0 && dx2 != 0 ) {
			// Here we avoid division by zero
			if( Math.abs( a1 - a2 ) < EPSILON ) { // parallel line
				return null;
			}
			final double x = (b2 - b1) / (a1 - a2);
			final double y = a1 * x + b1;
			final Point2D ret = new Point2D.Double( x, y );
			return ret;
		}
		if( dx2 != 0 ) { // the first line has no dx
			if( dy1 != 0 ) {
				double y = a2 * l1.getX1() + b2;
				return new Point2D.Double( l1.getX1(), y );
			}
			// the first line is a single point, test if it is on the second line
			if( Math.abs( (a2 * l1.getX1() + b2) - l1.getY1() ) < EPSILON ) return l1.getP1();
			else return null;
		}
		if( dx1 != 0 ) { // the second line has no dx
			if( dy2 != 0 ) {
				double y = a1 * l2.getX1() + b1;
				return new Point2D.Double( l2.getX1(), y );
			}
			// the second line is a single point, test if it is on the first line
			if( Math.abs( (a1 * l2.getX1() + b1) - l2.getY1() ) < EPSILON ) return l2.getP1();
			else return null;
		}
		// neither line has dx
		if( Math.abs( l1.getX1() - l2.getX2() ) > EPSILON ) return null;
		// A single point on a vertical line with the same x lies on that line.
		if( dy1 == 0 && dy2 != 0 ) return l1.getP1();
		if( dy2 == 0 && dy1 != 0 ) return l2.getP1();
		if( dy1 == 0 && dy2 == 0 && Math.abs( l1.getY1() - l2.getY2() ) < EPSILON ) return l1.getP1();
		// Two vertical lines with the same x overlap everywhere, so there is no single
		// intersection.
		return null;
	}

	private static double makeZeroIfClose( double value ) {
		if( Math.abs( value ) < EPSILON ) return 0.0;
		else return value;
	}


}
