/*
 * Subclasses supply getX, getY and getZ, and every instance method here is built from those
 * getters. The class adds float export, dot products, lengths, and point-to-point and
 * point-to-line distances.
 */
package com.zalvevio.api.structure.base.math;

public abstract class ReadableVector3
{

    public abstract double getX();

    public abstract double getY();

    public abstract double getZ();

    public final float[] toFloatArray()
    {
        return new float[] {
                (float) getX(),
                (float) getY(),
                (float) getZ()
        };
    }

    /**
     * Appends 1.0f as a fourth component, which is how MutableMatrix4.multiply(m, v) treats a
     * point when it adds the translation column.
     */
    public final float[] toFloatArray4()
    {
        return new float[] {
                (float) getX(),
                (float) getY(),
                (float) getZ(),
                1.0f
        };
    }

    public static final double dot(final ReadableVector3 v1, final ReadableVector3 v2)
    {
        return v1.getX() * v2.getX() + v1.getY() * v2.getY() + v1.getZ() * v2.getZ();
    }

    public final double sqrLength()
    {
        return getX() * getX() + getY() * getY() + getZ() * getZ();
    }

    public final double length()
    {
        return Math.sqrt(sqrLength());
    }

    public final double dot(final ReadableVector3 other)
    {
        return getX() * other.getX() + getY() * other.getY() + getZ() * other.getZ();
    }

    /**
     * Subtracts the squared part of (startPoint - point) that lies along the line; dividing by ll
     * means lineDirection need not be unit length. Example: start (0,0,0), direction (2,0,0),
     * point (3,4,0) give s=25, lp=-6, ll=4, so the result is 25 - 36/4 = 16. A zero direction
     * makes the result NaN.
     */
    public static final double sqrDistancePointToLine(final ReadableVector3 startPoint, final ReadableVector3 lineDirection, final ReadableVector3 point)
    {
        final Vector3 plc = Vector3.subtract(startPoint, point);
        final double s = dot(plc, plc);
        final double lp = dot(lineDirection, plc);
        final double ll = dot(lineDirection, lineDirection);
        return (s - lp * lp / ll);
    }

    public static final double distancePointToLine(final ReadableVector3 startPoint, final ReadableVector3 lineDirection, final ReadableVector3 point)
    {
        return Math.sqrt(sqrDistancePointToLine(startPoint, lineDirection, point));
    }

    /**
     * Gives the squared distance between the two points, not the length of either vector.
     */
    public static double sqrLength(final ReadableVector3 a, final ReadableVector3 pos)
    {
        return sqr(a.getX() - pos.getX()) +
                sqr(a.getY() - pos.getY()) +
                sqr(a.getZ() - pos.getZ());
    }

    public static double length(final ReadableVector3 a, final ReadableVector3 pos)
    {
        return Math.sqrt(
                sqr(a.getX() - pos.getX()) +
                        sqr(a.getY() - pos.getY()) +
                        sqr(a.getZ() - pos.getZ()));
    }

    private static double sqr(final double a)
    {
        return a * a;
    }
}
