/*
 * Static angle and plane-geometry helpers. They reduce angle intervals to a bounded range and test
 * whether an angle falls in one, and they compute midpoints, offsets and intersections of points
 * and lines. They also estimate circle radii from arc and chord lengths. Point methods take an
 * optional dest, which is overwritten and returned, or allocated when null.
 */
package com.zalvevio.api.clc.editors.graphics.sequence.secondary;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * Useful layout algorithms and geometry computations.
 */
public final class PlaneLayoutTools {

    /**
     * One full turn in radians, used as the modulus when wrapping angles.
     */
    private static final double TWO_PI = 2 * Math.PI;
    /**
     * Tolerance for treating tiny deltas as zero, for equality tests and for ending the Newton
     * iteration.
     */
    private static final double EPSILON = 1.0e-10;
    private PlaneLayoutTools() {

    }

    /**
     * Moves the first and last range argument, so they are in the interval [-TWO_PI, TWO_PI] and the last argument is
     * no more than TWO_PI greater than the first argument.
     */
    public static double[] normalizeAngleInterval(double from, double to) {
        // Java's % keeps the sign of the dividend, so both values end up strictly between -2π and
        // 2π.
        from %= TWO_PI;
        to %= TWO_PI;
        // Pushes from down to or below to. For example, from=5 and to=1 gives from=5-6.283=-1.283.
        while (to < from) {
            from -= TWO_PI;
        }
        // Raises from until the interval spans at most one full turn.
        while (from < (to - TWO_PI)) {
            from += TWO_PI;
        }
        // The first loop can push from below -2π. For example, from=-1 and to=-5 gives from=-7.28,
        // so both shift up to -1 and 1.28.
        if (from < -TWO_PI) {
            from += TWO_PI;
            to += TWO_PI;
        } else if (to > TWO_PI) {
            from -= TWO_PI;
            to -= TWO_PI;
        }
        return new double[]{from, to};
    }

    /**
     * Wraps the angle, then adds full turns until it reaches the lower bound and subtracts them
     * while it exceeds the upper bound. The second loop can leave the result below the lower
     * bound.
     */
    public static double normalizeToNormalizedInterval(double unnormalizedAngle, double[] normalizedInterval) {
        double angle = normalize(unnormalizedAngle);
        while (angle < normalizedInterval[0]) {
            angle += TWO_PI;
        }
        while (angle > normalizedInterval[1]) {
            angle -= TWO_PI;
        }
        return angle;
    }

    /**
     * With interval [0,1] and angle 3, the wrapped angle becomes 3-6.283=-3.28, so the result is
     * false.
     */
    public static boolean contains(double[] normalizedInterval, double angle) {
        angle = normalizeToNormalizedInterval(angle, normalizedInterval);
        return normalizedInterval[0] <= angle && angle <= normalizedInterval[1];
    }

    // Returns an angle between -TWO_PI and TWO_PI
    public static double normalize(double angle) {
        angle %= TWO_PI;
        if (angle < -TWO_PI) {
            angle += TWO_PI;
        } else if (angle > TWO_PI) {
            angle -= TWO_PI;
        }
        return angle;
    }

    /**
     * Averages the normalized bounds, so a wrapping interval gives its arc middle. For example,
     * from=4.712 and to=1.571 become [-1.571, 1.571], giving 0.
     */
    public static double middleAngle(double from, double to) {
        double[] normalized = normalizeAngleInterval(from, to);
        return (normalized[0] + normalized[1]) / 2;
    }

    public static double getAngle(Line2D line) {
        return Math.atan2(line.getY2() - line.getY1(), line.getX2() - line.getX1());
    }

    public static double getAngle(Point2D p1, Point2D p2) {
        return Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
    }

    /**
     * Coordinates are computed before dest is written, so dest may be the same object as from or
     * to.
     */
    public static Point2D getMidPoint(Point2D from, Point2D to, Point2D dest) {
        double x = (from.getX() + to.getX()) / 2;
        double y = (from.getY() + to.getY()) / 2;
        if (dest == null) {
            dest = new Point2D.Double();
        }
        dest.setLocation(x, y);
        return dest;
    }

    /**
     * Scales relative to the origin (0,0), not relative to another point.
     */
    public static Point2D getScaledPoint(Point2D source, double factor, Point2D dest) {
        double x = source.getX() * factor;
        double y = source.getY() * factor;
        if (dest == null) {
            dest = new Point2D.Double();
        }
        dest.setLocation(x, y);
        return dest;
    }

    public static Point2D getMovedPoint(Point2D source, double xAmount, double yAmount, Point2D dest) {
        double x = source.getX() + xAmount;
        double y = source.getY() + yAmount;
        if (dest == null) {
            dest = new Point2D.Double();
        }
        dest.setLocation(x, y);
        return dest;
    }

    /**
     * Moves a point in a direction by a certain distance
     * @param to Used to determine the direction
     */
    public static Point2D getMovedPoint(Point2D source, Point2D to, double length, Point2D dest) {
        // When to equals source, atan2(0,0) is 0, so the point moves along the positive x axis.
        double diffX = to.getX() - source.getX();
        double diffY = to.getY() - source.getY();
        double angle = Math.atan2(diffY, diffX);
        return getOffsetPoint(source, length, angle, dest);
    }

    /**
     * Moves a specified point by a distance in the direction given
     */
    public static Point2D getOffsetPoint(Point2D source, double length, double angle, Point2D dest) {
        double diffX = length * Math.cos(angle);
        double diffY = length * Math.sin(angle);
        double x = source.getX() + diffX;
        double y = source.getY() + diffY;
        if (dest == null) {
            dest = new Point2D.Double();
        }
        dest.setLocation(x, y);
        return dest;
    }

    /**
     * The first guess takes the circumference as the linker plus n straight lines. A radius at or
     * below half a line length is clamped, because a chord cannot be longer than the diameter.
     */
    public static double approximateRadiusFull(double linkerLength, int nodesCount, double lineLength) {
        double r = (linkerLength + nodesCount * lineLength) / TWO_PI;
        if (r <= lineLength / 2) {
            return lineLength / 2;
        }
        return improveRadius(r, linkerLength, nodesCount, lineLength);
    }

    private static double improveRadius(double r, double linkerLength, int nodesCount, double lineLength) {
        for (int i = 0; i < 3; i++) {
            // Each round replaces each line with the arc it subtends, 2r·asin(L/2r). For linker=0,
            // n=6 and L=1, r starts at 0.955 and moves to about 1.005 after the first round, near
            // the hexagon radius of 1.
            r = (linkerLength + nodesCount * (2 * r * Math.asin(lineLength / (2 * r)))) / TWO_PI;
        }
        return r;
    }

    /**
     * returns the radius of a circle with an arc wih the specified length and where one
     * twin distance has the specified length
     */
    public static double approximateRadius(double arcLength, double distance) {
        // A chord at least as long as its arc needs an unbounded radius, so infinity is returned.
        if (arcLength <= distance) {
            return Double.POSITIVE_INFINITY;
        }
        // A near-zero chord is treated as a closed full circle.
        if (Math.abs(distance) < EPSILON) {
            return arcLength / TWO_PI;
        }
        // This solves f(r)=2r·sin(arc/2r)-distance=0. The chord grows toward the arc length as r
        // grows, so doubling r reaches f≥0.
        double upperBound = Math.max(distance / 2, (arcLength + distance) / TWO_PI);
        while (!(2 * upperBound * Math.sin(arcLength / (2 * upperBound)) - distance >= 0)) {
            upperBound += upperBound;
        }

        // Newton iteration towards the radius
        double guess = 3 * upperBound / 4;
        // Newton's method starts at three quarters of the bound and returns only once |f| is below
        // EPSILON. For example, arc=π and distance=2 gives radius 1.
        while (true) {
            double f2 = 2 * guess * Math.sin(arcLength / (2 * guess)) - distance;
            if (Math.abs(f2) < EPSILON) {
                return guess;
            }
            // This is the derivative of f: 2·sin(a/2r) - (a/r)·cos(a/2r).
            double f3 = 2 * Math.sin(arcLength / (2 * guess)) + Math.cos(arcLength / (2 * guess)) * (-arcLength / guess);
            guess -= f2 / f3;
        }
    }

    /**
     * Both legs have length lineLength and the base runs from p1 to p2. The height, by Pythagoras,
     * is applied from the base midpoint in direction angleDown. For base 6 and legs 5, the height
     * is 4.
     */
    public static Point2D getIsoscelesVertex(Point2D p1, Point2D p2, double angleDown, double lineLength) {
        double base = p1.distance(p2);
        double height = Math.sqrt(lineLength * lineLength - base * base / 4);
        Point2D midPoint = getMidPoint(p1, p2, null);
        return getOffsetPoint(midPoint, height, angleDown, null);
    }

    /**
     * The direction (-dy, dx) through p is perpendicular to the line. For the line (0,0)-(2,0) and
     * p=(1,3), the foot is (1,0).
     */
    public static Point2D getPerpendicularPointOnLine(Line2D line, Point2D p) {
        double lineX = line.getX2() - line.getX1();
        double lineY = line.getY2() - line.getY1();
        Line2D perpendicularLine = new Line2D.Double(p.getX(), p.getY(),
                p.getX() - lineY, p.getY() + lineX);

        return getIntersection(line, perpendicularLine);

    }

    /**
     * Treats both segments as infinite lines in slope-intercept form. Near-zero deltas are snapped
     * to zero so that vertical or degenerate lines take the special branches, and the slopes from
     * dividing by zero are not used there.
     */
    public static Point2D getIntersection(Line2D line1, Line2D line2) {
        // y = a1 x + b1
        // y = a2 x + b2

        double x1 = line1.getX2() - line1.getX1();
        x1 = makeZeroIfClose(x1);
        double y1 = line1.getY2() - line1.getY1();
        y1 = makeZeroIfClose(y1);
        double x2 = line2.getX2() - line2.getX1();
        x2 = makeZeroIfClose(x2);
        double y2 = line2.getY2() - line2.getY1();
        y2 = makeZeroIfClose(y2);

        double a1 = y1 / x1;
        double b1 = line1.getY1() - a1 * line1.getX1();
        double a2 = y2 / x2;
        double b2 = line2.getY1() - a2 * line2.getX1();
        if (x1 == 0 || x2 == 0) {
            if (x2 != 0) {
                // First line is vertical, but not the second
                if (y1 != 0) {
                    double x = line1.getX1();
                    return new Point2D.Double(x, a2 * x + b2);
                }
                // The first line has collapsed to a point, so that point is returned only if it
                // lies on the second line.
                if (Math.abs(a2 * line1.getX1() + b2 - line1.getY1()) < EPSILON) {
                    return line1.getP1();
                } else {
                    return null;
                }
            } else if (x1 != 0) {
                // Second line is vertical
                if (y2 != 0) {
                    double x = line2.getX1();
                    return new Point2D.Double(x, a1 * x + b1);
                }
                if (Math.abs(a1 * line2.getX1() + b1 - line2.getY1()) < EPSILON) {
                    return line2.getP1();
                } else {
                    return null;
                }
            } else if (Math.abs(line1.getX1() - line2.getX2()) > EPSILON) {
                return null;
            } else {
                // Two vertical lines on the same x give a result only when one of them is a single
                // point. Two full vertical lines give null.
                if (y1 == 0 && y2 != 0) {
                    return line1.getP1();
                }
                if (y2 == 0 && y1 != 0) {
                    return line2.getP1();
                }
                if (y1 == 0 && y2 == 0) {
                    if (Math.abs(line1.getY1() - line2.getY2()) < EPSILON) {
                        return line1.getP1();
                    }
                }
                return null;
            }
        }

        // Equal slopes mean the lines are parallel or coincident, and either case gives null.
        if (Math.abs(a1 - a2) < EPSILON) {
            return null;
        }

        final double x;

        // Equates a1x+b1 with a2x+b2. For y=x and y=-x+2, x=(2-0)/(1+1)=1, so the result is (1,1).
        x = (b2 - b1) / (a1 - a2);
        double y = a1 * x + b1;
        return new Point2D.Double(x, y);
    }

    private static double makeZeroIfClose(double d) {
        if (Math.abs(d) < EPSILON) {
            return 0;
        }
        return d;
    }
}
