package com.zalvevio.api.clc.graphics;

import java.awt.geom.Point2D;

/**
 * Utility class for common graphics related tasks for which there is no
 * implementations in the Java SDK.
 *
 */
public class GraphicsUtils {

	/**
	 * A polar point (an angle and a length)
	 */
	public static class PolarPoint {
		private double angle, length;

		/**
		 * Create a polar point from an angle and length
		 * @param angle (along x-axis, counted counter clockwise)
		 * @param length to origin
		 */
		public PolarPoint(double angle, double length) {
			this.angle = angle;
			this.length = length;
		}

		/**
		 * Get the angle of the polar representation
		 * @return the angle
		 */
		public double getAngle() {
			return angle;
		}

		/**
		 * Get the length of the polar representation
		 * @return the length
		 */
		public double getLength() {
			return length;
		}
	}

	/**
	 *  Translate from Cartesian coordinates to polar coordinates
	 * @param origin origin for the polar coordinate system
	 * @param cartesianCoordinate cartesian representation of point to translate
	 * @return the polar representation of the point
	 */
	public static PolarPoint toPolar(Point2D origin, Point2D cartesianCoordinate) {
		double deltaX = cartesianCoordinate.getX() - origin.getX();
		double deltaY = cartesianCoordinate.getY() - origin.getY();
		// atan2 returns an angle in (-π, π] measured from the positive x axis; for coinciding
		// points it returns 0. Example: origin (0,0), point (3,4) gives about 0.927 rad.
		double angle = Math.atan2(deltaY, deltaX);
		// For the (3,4) example the length is 5; coinciding points give length 0.
		double length = Math.sqrt(deltaY * deltaY + deltaX * deltaX);
		return new PolarPoint(angle, length);
	}

	/**
	 * Translate from polar coordinates to Cartesian coordinates
	 * @param origin coordinates for the polar coordinate system
	 * @param angle the angle (along x-axis, counted counter clockwise)
	 * @param length to origin
	 * @return the cartesian representation of the point
	 */
	public static Point2D toCartesian(Point2D origin, double angle, double length) {
		// Inverse of toPolar: passing a PolarPoint's angle and length with the same origin gives
		// back the original point, up to rounding.
		double x = Math.cos(angle) * length + origin.getX();
		double y = Math.sin(angle) * length + origin.getY();
		return new Point2D.Double(x, y);
	}
}
