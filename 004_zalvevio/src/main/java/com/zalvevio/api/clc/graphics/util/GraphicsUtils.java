/*
 * Converts points between Cartesian coordinates and polar angle/length pairs measured around a
 * given origin, with angles in radians; toPolar and toCartesian undo each other up to
 * floating-point rounding.
 */
package com.zalvevio.api.clc.graphics.util;

import java.awt.geom.Point2D;

public class GraphicsUtils {

    public static class PolarPoint {
        private double angle;
        private double length;

        public PolarPoint(double angle, double length) {
            this.angle = angle;
            this.length = length;
        }

        public double getAngle() {
            return angle;
        }

        public double getLength() {
            return length;
        }
    }

    public static PolarPoint toPolar(Point2D origin, Point2D p) {
        double x = p.getX() - origin.getX();
        double y = p.getY() - origin.getY();
        // atan2 returns an angle in (-π, π] and copes with x = 0; e.g. an offset of (0, 2) from
        // the origin gives angle π/2 and length 2.
        double angle = Math.atan2(y, x);
        double length = Math.sqrt(x*x + y*y);
        return new PolarPoint(angle, length);
    }

    public static Point2D toCartesian(Point2D origin, double angle, double length) {
        double x = Math.cos(angle) * length + origin.getX();
        double y = Math.sin(angle) * length + origin.getY();
        return new Point2D.Double(x, y);
    }

}
